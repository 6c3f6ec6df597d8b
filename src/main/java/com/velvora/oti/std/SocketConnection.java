/*
 * Runs one request-and-response exchange over the socket supplied by GenericSocketConnection. For
 * each transaction it stamps the code into a reused request head, then packs head and body with an
 * XML or fixed-length packer. It writes them with an optional zero-padded decimal length prefix,
 * reads the reply, and decodes the reply's head into a TXResult. The response body is decoded into
 * the transaction only when that result is successful.
 */
package com.velvora.oti.std;

import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.TXResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import mybank.fjhx.MsgHeader;
import mybank.fjhx.OTIHelper;
import mybank.fjhx.ResMsgHeader;

public class SocketConnection extends GenericSocketConnection {
	private String version = "1.0";
	private String svrCode;
	private String appCode;
	private String encoding = "GB18030";
	private String operator;
	/**
	 * When true, a decimal length of leadingSize digits precedes the request, and the reply is
	 * read as starting with one.
	 */
	private boolean lengthLeading = false;
	private int leadingSize = 6;
	/**
	 * Whether that length also counts its own leadingSize digits; both sending and receiving apply
	 * this.
	 */
	private boolean lengthIncludeSelf = false;
	/**
	 * Shuts down socket output after the write, which signals end of request to the peer.
	 */
	private boolean sendEOF = true;
	/**
	 * With a length prefix, false lets reading stop once the announced length has arrived; true
	 * keeps reading until end of stream.
	 */
	private boolean waitEOF = false;
	private String messageFormat = "XML";
	/**
	 * Chosen on the first transaction from messageFormat and then kept, so a later change to
	 * messageFormat has no effect on it.
	 */
	private MessagePacker packer = null;
	/**
	 * Built lazily by getReqHead() and reused across transactions; only its tx code is changed per
	 * call.
	 */
	private MsgHeader reqHead = null;
	protected TXResult doTransaction(Socket socket, OTITransaction oti) throws TXException {
		//初始化打包组建
		if( packer==null){
			// "XML" in any letter case selects XMLPacker; any other value selects FixLengthPacker.
			if(messageFormat.equalsIgnoreCase("XML")){
				packer = new XMLPacker();
			}else{
				packer = new FixLengthPacker();
			}
		}
		traceRequestData(oti);
		this.getReqHead().setTxCode(oti.getCode());
		byte[] reqHeaderBuffer = packer.packRequestHead(this.getReqHead(),this.getEncoding());
		byte[] reqBodyBuffer = packer.packRequestBody(oti,this.getEncoding());
		traceRequestMessage(reqHeaderBuffer, reqBodyBuffer);
		sendRequest(socket,reqHeaderBuffer,reqBodyBuffer);
		// The whole reply is read before decoding; any length prefix has already been consumed, so
		// resData starts at the response head.
		byte[] resData = recieveResponse(socket);
		traceResponseMessage(resData);
		ResMsgHeader resHead = packer.unpackResponseHead(resData, this.getEncoding());
		TXResult r = getTXResult(resHead);
		// On a failed result only the head is decoded, and the response body bytes are not
		// unpacked into oti.
		if(r.getStatus()==TXResult.SUCCESSFUL){
			packer.unpackResponseBody(resData, oti, this.getEncoding());
		}
		traceResponseData(oti);
		return r;
	}
	/**
	 * Sets every field to an empty string except version, terminal mark and method, so the
	 * fixed-length packer turns those fields into spaces; the tx code is set per transaction.
	 */
	private MsgHeader createRequestHead(){
		MsgHeader reqHead = new MsgHeader();
		reqHead.setVersion(this.getVersion());
		reqHead.setUnitCode("");
		reqHead.setTxDate("");
		reqHead.setTxTime("");
		reqHead.setOperator("");
		reqHead.setChecker("");
		reqHead.setAuthOpr("");
		reqHead.setFunction("");
		reqHead.setCliSerialNo("");
		reqHead.setTermiMark("ALS6Term");
		reqHead.setMthd("00000001");
		reqHead.setTxSerialNo("");
		return reqHead;
	}
	private void sendRequest(Socket socket,byte[] head,byte[] body) throws TXException{
		try {
			OutputStream out = socket.getOutputStream();
			if(isLengthLeading()){
				// The length covers head plus body; e.g. a 133-byte head and a 200-byte body give
				// 333, or 339 when lengthIncludeSelf adds the 6 prefix digits.
				int len = (head==null?0:head.length)+(body==null?0:body.length);
				if(isLengthIncludeSelf()){
					len = len + getLeadingSize();
				}
				out.write(getLengthBytes(len));
				out.flush();
			} 
			// Head and body go out as a single write after the prefix.
			byte byteOut[]=new byte[head.length+body.length];
			System.arraycopy(head, 0, byteOut, 0, head.length);
			System.arraycopy(body, 0, byteOut, head.length, body.length);
			out.write(byteOut);
			out.flush();
			if(isSendEOF()){
				socket.shutdownOutput();
			}
		} catch (IOException e) {
			throw new TXException("Write socket error",e);
		} 
	}
	/**
	 * Left-pads the decimal length with zeros to leadingSize digits, e.g. 333 with size 6 becomes
	 * "000333".
	 */
	private byte[] getLengthBytes(int l){
		int ls = getLeadingSize();
		StringBuffer sb = null;
		String s = String.valueOf(l);
		if(s.length()>ls){
			sb = new StringBuffer(s.substring(0, ls));
		}else{
			char[] lc = new char[ls];
			Arrays.fill(lc, '0');
			sb = new StringBuffer(new String(lc));
			sb.replace(ls-s.length(), ls, s);
		}		
		return sb.toString().getBytes();
	}
	/**
	 * Collects 1024-byte reads until end of stream, or, with a length prefix and waitEOF false,
	 * until at least the announced length has been gathered. Extra bytes from the final read are
	 * kept.
	 */
	private byte[] recieveResponse(Socket socket) throws TXException{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			InputStream in = socket.getInputStream();
			int ml = 0;
			if(isLengthLeading()){
				ml = getMessageLength(in);
			}
			byte buffer[]= new byte[1024];
			int rr = 0;
			while((rr = in.read(buffer))>0){
				os.write(buffer, 0, rr);
				if(!isWaitEOF() && isLengthLeading()){
					if(os.size()>=ml){
						break;
					}
				}
			}
		} catch (IOException e) {
			throw new TXException("Read socket error",e);
		}
		return os.toByteArray();
	}
	/**
	 * Reads exactly leadingSize bytes and parses them as decimal; e.g. "000339" with
	 * lengthIncludeSelf gives 339 - 6 = 333 bytes of head and body.
	 */
	private int getMessageLength(InputStream in) throws IOException{
		byte[] lb = new byte[getLeadingSize()];
		// readNBytes blocks until the full prefix arrives or the stream ends, so a short count
		// means the peer closed before sending it.
		if(in.readNBytes(lb, 0, lb.length)<lb.length){
			throw new IOException("Can't read enough bytes for cumpute message size!");
		}
		String s = new String(lb);
		try{
			int l = Integer.parseInt(s);
			if(isLengthIncludeSelf()){
				l = l - lb.length;
			}
			return l;
		}catch(Exception e){
			logger.debug(e);
			throw new IOException("Message length number format error',e");
		}
	}
	
	private TXResult getTXResult(ResMsgHeader msgHead){
		String resCode = msgHead.getSuccFlag();
		// Only a succ_flag of exactly "00000" counts as success; any other value, null included,
		// gives a failed result.
		TXResult r = ("00000".equals(resCode))? TXResult.getSuccessfulResult():TXResult.getFailedResult();
		r.setCode(msgHead.getRetCode());
		// A null explanation leaves the message as TXResult supplied it.
		if(msgHead.getRetExplain()!=null){
			r.setMessage(msgHead.getRetExplain());
		}
		return r;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getEncoding() {
		return encoding;
	}
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public boolean isLengthLeading() {
		return lengthLeading;
	}
	public void setLengthLeading(boolean lengthLeading) {
		this.lengthLeading = lengthLeading;
	}
	public int getLeadingSize() {
		return leadingSize;
	}
	public void setLeadingSize(int leadingSize) {
		this.leadingSize = leadingSize;
	}
	public boolean isLengthIncludeSelf() {
		return lengthIncludeSelf;
	}
	public void setLengthIncludeSelf(boolean lengthIncludeSelf) {
		this.lengthIncludeSelf = lengthIncludeSelf;
	}
	public boolean isSendEOF() {
		return sendEOF;
	}
	public void setSendEOF(boolean sendEOF) {
		this.sendEOF = sendEOF;
	}
	public boolean isWaitEOF() {
		return waitEOF;
	}
	public void setWaitEOF(boolean waitEOF) {
		this.waitEOF = waitEOF;
	}

	public String getSvrCode() {
		return svrCode;
	}

	public void setSvrCode(String svrCode) {
		this.svrCode = svrCode;
	}

	public String getAppCode() {
		return appCode;
	}

	public void setAppCode(String appCode) {
		this.appCode = appCode;
	}
	public String getMessageFormat() {
		return messageFormat;
	}
	public void setMessageFormat(String messageFormat) {
		this.messageFormat = messageFormat;
	}
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator;
	}
	/**
	 * Builds the dump only when trace logging is enabled, so nothing is formatted otherwise; a
	 * missing or empty body is shown as NO_DATA.
	 */
	public void traceRequestData(OTITransaction trans){
		if(logger.isTraceEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("Request Data:\n");
			sb.append("Main Data:\n");
			sb.append(OTIHelper.jboToString(trans.getRequestHeader())).append("\n");
			sb.append("Detail Data:\n");
			TXMessageBody mb = trans.getRequestBody();
			if(mb==null||mb.size()<1){
				sb.append("NO_DATA");
			}else{
				for(int i = 0;i<mb.size();i++){
					sb.append(OTIHelper.jboToString(mb.getObject(i)));
					sb.append("\n");
				}
			}
			sb.append("Additional Data:\n");
			sb.append(OTIHelper.jboToString(trans.getResponseTail()));
			logger.trace(sb);
		}
	}
	public void traceResponseData(OTITransaction trans){
		if(logger.isTraceEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("Response Data:\n");
			sb.append("Main Data:\n");
			sb.append(OTIHelper.jboToString(trans.getResponseHeader())).append("\n");
			sb.append("Detail Data:\n");
			TXMessageBody mb = trans.getResponseBody();
			if(mb==null||mb.size()<1){
				sb.append("NO_DATA");
			}else{
				for(int i = 0;i<mb.size();i++){
					sb.append(OTIHelper.jboToString(mb.getObject(i)));
					sb.append("\n");
				}
			}	
			sb.append("Additional Data:\n");
			sb.append(OTIHelper.jboToString(trans.getResponseTail()));
			logger.trace(sb);
		}
	}
	
	/**
	 * Prints the packed head and body back to back, in the order they are sent.
	 */
	public void traceRequestMessage(byte[] head,byte[] body){
		if(logger.isTraceEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("Request Message:\n");
			sb.append(bytesToString(head));
			sb.append(bytesToString(body));
			logger.trace(sb);
		}
	}
	public void traceResponseMessage(byte[] rmsg){
		if(logger.isTraceEnabled()){
			StringBuffer sb = new StringBuffer();
			sb.append("Response Message:\n");
			sb.append(bytesToString(rmsg));	
			logger.trace(sb);
		}
	}
	/**
	 * Trace output always decodes with GBK, independent of the configured encoding.
	 */
	private String bytesToString(byte[] bytes){
		return OTIHelper.bytesToString(bytes, "GBK");
	}
	/**
	 * The head is created on first use, which is the only time createRequestHead reads version; a
	 * later setVersion does not reach a head that already exists.
	 */
	public MsgHeader getReqHead() {
		if( reqHead==null){
			reqHead = createRequestHead();
		}
		return reqHead;
	}
}
