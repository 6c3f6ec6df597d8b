/*
 * Builds a request header for a fixed-format string message by appending a 128-position bitmap to
 * the header text the parent packer produces; the bitmap is packed into 16 bytes and Base64
 * encoded. The bitmap marks the numbered positions that the request carries. Those numbers are
 * read from the "bitMap" property of the attributes of the first body record and of the tail. The
 * map is cached in fields between calls, and getRequestHeader clears the cache so each request is
 * mapped afresh.
 */
package com.velvora.oti.packer;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;

import java.util.Base64;

/**
 * 
 * <p>Title：金融处位定长打包器（带位图）</p>
 *
 * <p>Description: 处位定长打包器</p>
 *
 */

public class StringBitMapPacker extends StringPacker{
	/**
	 * When true, getBitMap reuses bit128Map instead of rebuilding it from the transaction.
	 */
	private boolean isSetBitMap = false;
	/**
	 * Holds one ASCII '0' or '1' per position, filled by setBitMap.
	 */
	private byte[] bit128Map = null;
	/**
	 * 生成发送报文头，并加入位图
	 * @throws TXException
	 * @return String
	 */
	protected String getRequestHeader(OTITransaction transaction)
			throws TXException {
		String strHeader = super.getRequestHeader(transaction);
        //输出位图
        isSetBitMap = false;//每笔交易按本交易生成位图
        byte[] byteBitMap = getBitMap(transaction);
        // The 16 bitmap bytes encode to 24 Base64 characters ending in "==", appended straight
        // after the header with no separator.
        return strHeader+Base64.getEncoder().encodeToString(byteBitMap);
	}
    /**
     * 生成BIT MAP
     */
    private void setBitMap(OTITransaction transaction) {
        // BIT 为0则表示不用
        bit128Map = new byte[128];
        for (int i = 0; i < 128; i++) {
            bit128Map[i] = '0';
        }
        // Position 0 is set for every request, whatever the attributes hold.
        bit128Map[0] = '1';
        // 设定报文主体的BIT MAP
        TXMessageBody body = transaction.getRequestBody();
        if (body != null && body.size() > 0) {
            // Only the first body record is consulted, even when the body holds several.
            BizObject boBody = body.getObject(0);
            DataElement[] elements = boBody.getAttributes();
            for (int i = 0; i < elements.length; i++) {
                String bitMap = elements[i].getProperty("bitMap");
                int num = -1;
                if (bitMap != null && bitMap.startsWith("PP")) {
                    num = Integer.parseInt(bitMap.substring(2));
                } else if (bitMap != null && bitMap.startsWith("S")) {
                    // For "S" values the number sits between the S and the last two characters, so
                    // "S12ab" gives 12; a "PP" value such as "PP7" gives 7, and non-digits in
                    // either case make parseInt throw.
                    num = Integer.parseInt(bitMap.substring(1,bitMap.length()-2));
                }
                // Only positions 1 to 127 are marked; 0, negatives and 128 or more are ignored.
                if (num > 0 && num < 128) {
                    bit128Map[num] = '1';
                }
            }
        }
        // 设定报文尾的BIT MAP
        BizObject boTail = transaction.getRequestTail();
        if (boTail != null) {
            DataElement[] elements = boTail.getAttributes();
            for (int i = 0; i < elements.length; i++) {
                String bitMap = elements[i].getProperty("bitMap");
                int num = -1;
                if (bitMap != null && bitMap.startsWith("PP")) {
                    num = Integer.parseInt(bitMap.substring(2));
                } else if (bitMap != null && bitMap.startsWith("S")) {
                    num = Integer.parseInt(bitMap.substring(1,bitMap.length()-2));
                }
                if (num > 0 && num < 128) {
                    bit128Map[num] = '1';
                }
            }
        }
        isSetBitMap = true;
    }
    /**
     * 取得位图字节串
     */
    public byte[] getBitMap(OTITransaction transaction) {
        if (!isSetBitMap) {
            setBitMap(transaction);
        }
        byte[] bitMap = new byte[16];
        int j = 0;
        // Each run of eight characters is read as a binary number, so "10000000" gives 128, which
        // the byte cast stores as -128.
        for (int i = 0; i < bit128Map.length; i += 8) {
            String tmp = new String(bit128Map, i, 8);
            bitMap[j] = (byte) Integer.parseInt(tmp, 2);
            j++;
        }
        return bitMap;
    }

}
