/*
 * Contract used by SocketConnection in this order: pack the head, pack the body, unpack the
 * response head, then unpack the body only on success.
 */
package com.velvora.oti.std;

import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;

import mybank.fjhx.MsgHeader;
import mybank.fjhx.ResMsgHeader;

public interface MessagePacker {
    public byte[] packRequestHead(MsgHeader reqHead,String encoding) throws TXException;
    public byte[] packRequestBody(OTITransaction trans,String encoding) throws TXException;
    public ResMsgHeader unpackResponseHead(byte[] rmsg,String encoding) throws TXException;
    public void unpackResponseBody(byte[] rmsg,OTITransaction trans,String encoding) throws TXException;
}
