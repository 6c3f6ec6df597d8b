/*
 * Converts the request head into a fixed-width byte block and reads a fixed-width response head,
 * while request and response bodies go through one shared ByteArrayPacker. The two width tables
 * set the head sizes: the request head is 3+10+8+6+10+10+10+10+20+8+8+20+10 = 133 bytes and the
 * response head is 5+10+60+20 = 95 bytes. The response body is taken as every byte after those 95.
 */
package com.velvora.oti.std;

import com.velvora.oti.ByteBuffer;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.packer.ByteArrayPacker;

import java.util.Arrays;

import mybank.fjhx.MsgHeader;
import mybank.fjhx.OTIHelper;
import mybank.fjhx.ResMsgHeader;

/**
 * 定长报文打包器：报文头各域按固定字节长度、右补空格，报文体（请求头对象、记录、尾）按JBO属性长度由ByteArrayPacker打包解包
 */
public class FixLengthPacker implements MessagePacker {
	/** 请求头各域长度，顺序同XMLPacker：version,unit_code,tx_date,tx_time,operator,checker,auth_opr,function,cli_serial_no,termi_mark,mthd,tx_serial_no,tx_code */
	private static final int[] REQUEST_HEAD_WIDTHS = { 3, 10, 8, 6, 10, 10, 10, 10, 20, 8, 8, 20, 10 };

	/** 响应头各域长度：succ_flag,ret_code,ret_explain,rider */
	private static final int[] RESPONSE_HEAD_WIDTHS = { 5, 10, 60, 20 };

	/**
	 * Shared by the pack and unpack calls; each call sets its encoding just before use, so the
	 * most recent call's encoding stays on it.
	 */
	private ByteArrayPacker bodyPacker = new ByteArrayPacker();

	public FixLengthPacker(){
		
	}
	public byte[] packRequestHead(MsgHeader reqHead, String encoding)
			throws TXException {
		String[] values = { reqHead.getVersion(), reqHead.getUnitCode(), reqHead.getTxDate(), reqHead.getTxTime(),
				reqHead.getOperator(), reqHead.getChecker(), reqHead.getAuthOpr(), reqHead.getFunction(),
				reqHead.getCliSerialNo(), reqHead.getTermiMark(), reqHead.getMthd(), reqHead.getTxSerialNo(),
				reqHead.getTxCode() };
		ByteBuffer bb = new ByteBuffer();
		for (int i = 0; i < values.length; i++) {
			// Each field starts as all spaces, so a null value gives a blank field and a short
			// value is right-padded; e.g. version "1.0" fills its 3 bytes exactly.
			byte[] field = new byte[REQUEST_HEAD_WIDTHS[i]];
			Arrays.fill(field, (byte) ' ');
			if (values[i] != null) {
				byte[] value = OTIHelper.getBytesFromString(values[i], encoding);
				// Bytes beyond the field width are dropped, which keeps every field at its fixed
				// width and every later offset in place.
				System.arraycopy(value, 0, field, 0, Math.min(value.length, field.length));
			}
			bb.append(field);
		}
		return bb.toByteArray();
	}
	public byte[] packRequestBody(OTITransaction trans,String encoding) throws TXException{
		bodyPacker.setSendEncoding(encoding);
		return (byte[]) bodyPacker.pack(trans);
	}
	public ResMsgHeader unpackResponseHead(byte[] rmsg, String encoding)
			throws TXException {
		// Rejects a message shorter than the 95-byte head with a TXException before any field is
		// read.
		if (rmsg.length < getResponseHeadLength())
			throw new TXException("Response message is shorter than its head: " + rmsg.length);
		String[] values = new String[RESPONSE_HEAD_WIDTHS.length];
		// offset grows by each field's width, so the fields are read at 0, 5, 15 and 75; trim
		// removes the space padding.
		for (int i = 0, offset = 0; i < values.length; offset += RESPONSE_HEAD_WIDTHS[i], i++) {
			byte[] field = Arrays.copyOfRange(rmsg, offset, offset + RESPONSE_HEAD_WIDTHS[i]);
			values[i] = OTIHelper.bytesToString(field, encoding).trim();
		}
		ResMsgHeader resHead = new ResMsgHeader();
		resHead.setSuccFlag(values[0]);
		resHead.setRetCode(values[1]);
		resHead.setRetExplain(values[2]);
		resHead.setRider(values[3]);
		return resHead;
	}
	public void unpackResponseBody(byte[] rmsg,OTITransaction trans, String encoding)
			throws TXException {
		bodyPacker.setReturnStreamEncoding(encoding);
		// The body is every byte from 95 to the end, so a message of exactly 95 bytes yields an
		// empty body array.
		bodyPacker.unpack(trans, Arrays.copyOfRange(rmsg, getResponseHeadLength(), rmsg.length));
	}
	/**
	 * Sums the response widths on each call, giving 95 for the current table.
	 */
	private static int getResponseHeadLength() {
		int length = 0;
		for (int i = 0; i < RESPONSE_HEAD_WIDTHS.length; i++)
			length += RESPONSE_HEAD_WIDTHS[i];
		return length;
	}
}
