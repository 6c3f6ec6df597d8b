package com.velvora.oti.std;

import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;

import mybank.fjhx.MsgHeader;
import mybank.fjhx.ResMsgHeader;

public class FixLengthPacker implements MessagePacker {
	public FixLengthPacker(){
		
	}
	public byte[] packRequestHead(MsgHeader reqHead, String encoding)
			throws TXException {
		return null;
	}
	public byte[] packRequestBody(OTITransaction trans,String encoding) throws TXException{
		return null;
	}
	public ResMsgHeader unpackResponseHead(byte[] rmsg, String encoding)
			throws TXException {
		return null;
	}
	public void unpackResponseBody(byte[] rmsg,OTITransaction trans, String encoding)
			throws TXException {
	}
}
