/*
 * Runs a request/response exchange over character strings. The transaction is packed by a packer
 * that must implement PackedAsString, written, and followed by a sendEOF call. Chunks from read
 * are appended until read returns an empty string or isEOF accepts the accumulated text. As in the
 * byte version, a FAILED result from resultTryout is returned without unpacking. Otherwise the
 * reply is unpacked into the transaction and, if no result came from resultTryout, judged by
 * extractTXResult.
 */
package com.velvora.oti.connection;

import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;
import com.velvora.oti.packer.PackedAsString;

public abstract class CharStreamConnection extends GenericConnectionWithPacker {
	public TXResult doTransaction(OTITransaction transaction) throws TXException {
		TXResult result = null;
		if (!(packer instanceof PackedAsString)) {
			throw new TXException("String message not supported by this packer: "
					+ packer.getClass().getName());
		}
		String reqMessage = (String) packer.pack(transaction);
		trace("Request Message String: ", reqMessage);
		write(reqMessage);
		sendEOF();
		StringBuffer recData = new StringBuffer();
		String  recString = null;
		// read must return an empty string, not null, to end the loop; a null return would throw
		// NullPointerException at equals.
		while (!(recString = read()).equals("")) {
			recData.append(recString);
			if (isEOF(recData)){
				break;
			}
		}
		String resMessage = recData.toString();
		trace("Response Message String: ", resMessage);		
		result = resultTryout(resMessage, transaction);
		trace("Tryout Response Result : ", result);
		if (result != null && result.getStatus() == TXResult.FAILED) {
			logger.debug("Transaction failed, return immediatly!");
			return result;
		} else {
			packer.unpack(transaction, resMessage);
			trace("Response Transaction : ", transaction);
			if (result == null)
				result = extractTXResult(transaction);
			trace("Response Result : ", result);
		}
		return result;
	}
	
	protected void sendEOF() throws TXException{
	}
	protected boolean isEOF(StringBuffer recievedData) throws TXException{
		return false;
	}
	protected TXResult resultTryout(String resMessage, OTITransaction transaction){
		return null;
	}
	protected abstract void write(String message) throws TXException;
	protected abstract String read() throws TXException;
}
