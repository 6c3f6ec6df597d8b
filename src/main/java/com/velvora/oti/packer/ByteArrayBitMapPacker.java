/*
 * Appends a 16-byte bitmap to the request header that ByteArrayPacker builds, with one flag for
 * each position 1 to 127 named by a "bitMap" property on the attributes of the first request body
 * record or of the request tail. getRequestHeader clears isSetBitMap so that each packing rebuilds
 * the map: getBitMap calls setBitMap when needed, then turns the 128 ASCII '0'/'1' flags into
 * bytes. Any failure is wrapped in TXException.
 */
package com.velvora.oti.packer;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;

public  class  ByteArrayBitMapPacker extends  ByteArrayPacker {
	
	/**
	 * Set by setBitMap and cleared by getRequestHeader, so a direct getBitMap call reuses the last
	 * map built.
	 */
	private boolean  isSetBitMap = false;
	
	/**
	 * Holds 128 ASCII '0' or '1' characters, not bits; position 0 is always '1'.
	 */
	private byte[] bit128Map = null;

	protected byte[] getRequestHeader(OTITransaction transaction)
			throws TXException {
		try{
			byte[] byteHeader = super.getRequestHeader(transaction);
			byte[] bitMapHeader = new byte[byteHeader.length+16];
			System.arraycopy(byteHeader, 0, bitMapHeader, 0, byteHeader.length);
			//生成128bitMap并赋于byte
			isSetBitMap = false;//每笔交易按本交易生成位图
			byte[] byteBitMap = getBitMap(transaction);
			// The bitmap fills the 16 bytes added after the inherited header bytes.
			System.arraycopy(byteBitMap, 0, bitMapHeader, byteHeader.length, 16);
			return bitMapHeader;
		}catch(Exception e){
			logger.debug(e);
			throw new TXException("生成位图报文头出错",e);
		}

	}


	private void setBitMap(OTITransaction transaction){
		 bit128Map = new byte[128];
		//默认设置BitMap全为0
		for(int i=0;i<128;i++){
			bit128Map[i]='0';
		}
		//第0位为BitMap位
		bit128Map[0] = '1';
		//BodyBitMap对照
		TXMessageBody body = transaction.getRequestBody();
		if(body != null && body.size() > 0){
		 	// Only the first body record is consulted, even when the body holds more.
		 	BizObject boBody = body.getObject(0);
			DataElement[] elements = boBody.getAttributes();
			for(int i=0;i<elements.length;i++){ 
				String bitMap = elements[i].getProperty("bitMap");
				int num = -1;
				if(bitMap!=null && bitMap.startsWith("PP")){
					// With "PP" the rest is the position, so "PP35" gives 35. With "S" the first
					// character and the last two are dropped, so "S35ab" also gives 35. Text that
					// is not a number throws NumberFormatException, which getRequestHeader wraps
					// in TXException.
					num =Integer.parseInt(bitMap.substring(2));
				}else if(bitMap!=null && bitMap.startsWith("S")){
					num =Integer.parseInt(bitMap.substring(1,bitMap.length()-2));
				}
				//BitMap 1-127为有效
				if(num>0&&num<128){
					bit128Map[num] = '1';					
				}
			}
		}
		//TailBitMap对照
		BizObject boTail = transaction.getRequestTail();
		if(boTail != null){
			DataElement[] elements = boTail.getAttributes();
			for(int i=0;i<elements.length;i++){ 
				String bitMap = elements[i].getProperty("bitMap");
				int num = -1;
				if(bitMap!=null && bitMap.startsWith("PP")){
					num =Integer.parseInt(bitMap.substring(2));
				}else if(bitMap!=null && bitMap.startsWith("S")){
					num =Integer.parseInt(bitMap.substring(1,bitMap.length()-2));
				}
				//BitMap 1-127为有效
				if(num>0&&num<128){
					bit128Map[num] = '1';
					
				}
			}
		}
		isSetBitMap = true;
	}
	
	/**
	 * 获取通讯ISO8583 128bitMap
	 * @param transaction
	 * @return
	 * @throws Exception
	 */
	public byte[] getBitMap(OTITransaction transaction) throws Exception{
		if(!isSetBitMap){
			setBitMap(transaction);
		}
	
		byte[] bitMap = new byte[16];
		int j= 0;
		// Each group of 8 flags is read in base 2, and the cast keeps the low 8 bits. For example,
		// "10000000" gives 128, stored as (byte)-128, so with position 0 always set, byte 0 always
		// has its high bit on.
		for(int i=0;i<bit128Map.length;i=i+8){
			String tmp = new String(bit128Map,i,8);
			bitMap[j]=(byte)Integer.parseInt(tmp, 2);
			j++;
		}
		return bitMap; 
	}
}
