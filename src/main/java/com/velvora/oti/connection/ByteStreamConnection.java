/*
 * Runs a request/response exchange over a byte stream. The transaction is packed into bytes by a
 * packer that must implement PackedAsByteArray. An optional zero-padded decimal length prefix is
 * added, the result is written, and then sendEOF is called. The reply is read until the declared
 * length is reached, isEOF reports the end, or read returns a negative count. Subclasses supply
 * write and read, and the sendEOF, isEOF and resultTryout hooks do nothing by default. The reply
 * is then either returned early as a failure from resultTryout or unpacked into the transaction.
 */
package com.velvora.oti.connection;

import com.velvora.oti.ByteBuffer;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;
import com.velvora.oti.packer.PackedAsByteArray;

public abstract class ByteStreamConnection extends GenericConnectionWithPacker {
	/**
	 * The prefix is off by default; when enabled it is leadingSize ASCII digits, six unless
	 * changed.
	 */
	private boolean lengthLeading=false;
	private int leadingSize=6;
	
	private boolean lengthSelfIncluded=true;
	private boolean lengthAsEOF=true;
	
	public TXResult doTransaction(OTITransaction transaction) throws TXException {
		TXResult result = null;
		if (!(packer instanceof PackedAsByteArray)) {
			throw new TXException("Byte array message not supported by this packer: "
					+ packer.getClass().getName());
		}
		byte[] reqMessage = (byte[]) packer.pack(transaction);
		trace("Request Message Bytes: ",reqMessage);
		if(isLengthLeading()){
			// Example: a 120-byte message with leadingSize 6 and lengthSelfIncluded true gets
			// prefix "000126", and 126 bytes are written in total.
			byte[] resultMessage = new byte[reqMessage.length + getLeadingBytes(reqMessage.length).length];
			System.arraycopy(getLeadingBytes(reqMessage.length), 0, resultMessage, 0, getLeadingBytes(reqMessage.length).length);
			System.arraycopy(reqMessage, 0, resultMessage, getLeadingBytes(reqMessage.length).length, reqMessage.length);
			write(resultMessage);
		}else{
			write(reqMessage);
		}
		// sendEOF is called after every write, whether or not a prefix was sent.
		sendEOF();
		
		byte[] recBuffer = new byte[1024];
		ByteBuffer recData = new ByteBuffer();
		// Integer.MAX_VALUE means no length limit unless a reply prefix is parsed below.
		int expectLength = Integer.MAX_VALUE;
		int rcvLength = 0;
		int x = -1;
		if(isLengthLeading()&&getLeadingSize()>0){
			byte[] llBuffer=new byte[getLeadingSize()];
			byte[] onebyte=new byte[1];
			int llRead=0;
			// The prefix is read one byte at a time so that no message bytes are consumed into the
			// prefix buffer; a read of zero or less stops it early.
			while((x=read(onebyte))>0){
				llBuffer[llRead]=onebyte[0];
				llRead++;
				if(llRead==llBuffer.length)
					break;
			}
			// the length is only taken when all leading bytes were read
			if(llRead==llBuffer.length){
				// A prefix that is not decimal digits makes parseInt throw NumberFormatException,
				// which this method does not catch. With a self-included length, the count starts
				// at leadingSize, so "000126" means 120 more bytes are expected.
				expectLength = Integer.parseInt(new String(llBuffer));
				if(isLengthSelfIncluded())
					rcvLength=getLeadingSize();
			}
		}
		// A read returning 0 keeps the loop going, and only a negative return ends it.
		while ((x = read(recBuffer)) >= 0) {
			rcvLength += x;
			if (rcvLength >= expectLength&&isLengthAsEOF()) {
				// Extra bytes past the declared length are dropped: with expectLength 126, a count
				// of 6 after the prefix and a 1024-byte read, the count becomes 1030 and
				// 1024-(1030-126)=120 bytes are kept.
				recData.append(recBuffer, 0, (x - (rcvLength - expectLength)));
				break;
			}
			recData.append(recBuffer, 0, x);
			// isEOF is given the entire reply accumulated so far, rebuilt as an array on each
			// pass.
			if (isEOF(recData.toByteArray())){
				break;
			}
		}
		byte[] resMessage = recData.toByteArray();
		trace("Response Message Bytes: ", resMessage);
		result = resultTryout(resMessage, transaction);
		trace("Tryout Response Result : ", result);
		// Only a FAILED result from resultTryout skips unpacking; any other non-null result is
		// kept after unpacking, and a null result is replaced by extractTXResult.
		if (result != null && result.getStatus() == TXResult.FAILED) {
			logger.debug("Transaction failed, return immediatly!");
			return result;
		} else {
			packer.unpack(transaction, resMessage);
			if (result == null)
				result = extractTXResult(transaction);
			trace("Response Result : ", result);
		}
		return result;
	}
	private byte[] getLeadingBytes(int messageLength){
		StringBuffer sb=new StringBuffer();
		// Example: a length of 42 with leadingSize 4 and no self-inclusion gives "0042"; a number
		// longer than leadingSize is not cut. getBytes uses the platform default charset.
		sb.append(isLengthSelfIncluded()?messageLength+getLeadingSize():messageLength);
		while(sb.length()<getLeadingSize())
			sb.insert(0, '0');
		return sb.toString().getBytes();
	}
	protected void sendEOF() throws TXException{
	}
	protected boolean isEOF(byte[] recievedData) throws TXException{
		return false;
	}
	protected TXResult resultTryout(byte[] resMessage, OTITransaction transaction){
		return null;
	}
	protected abstract void write(byte[] message) throws TXException;
	protected abstract int read(byte[] buffer) throws TXException;

	public final boolean isLengthLeading() {
		return lengthLeading;
	}
	public final void setLengthLeading(boolean lengthLeading) {
		this.lengthLeading = lengthLeading;
	}
	public final int getLeadingSize() {
		return leadingSize;
	}
	/**
	 * the length-leading-bytes definition length, for example: '001234567',The leadingSize is 4
	 * @param leadingSize the number of length-leading-bytes
	 */
	public final void setLeadingSize(int leadingSize) {
		this.leadingSize = leadingSize;
	}
	public final boolean isLengthSelfIncluded() {
		return lengthSelfIncluded;
	}
	/**
	 * Does the length-leading-bytes include self length
	 * @param lengthSelfIncluded the default value is 'true'
	 */
	public final void setLengthSelfIncluded(boolean lengthSelfIncluded) {
		this.lengthSelfIncluded = lengthSelfIncluded;
	}
	public final boolean isLengthAsEOF() {
		return lengthAsEOF;
	}
	/**
	 * Does use length-leading as EOF for incoming message
	 * @param lengthAsEOF the default value is 'true'
	 */
	public final void setLengthAsEOF(boolean lengthAsEOF) {
		this.lengthAsEOF = lengthAsEOF;
	}
}
