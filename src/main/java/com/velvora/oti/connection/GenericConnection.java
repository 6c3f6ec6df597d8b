/*
 * Base for connections: it holds timeout, retry count, description and the response field paths
 * used to judge success. open and close wrap the abstract openConnection and closeConnection and
 * track the closed flag, which starts true. executeTransaction calls resetTransaction once. It
 * then repeatedly timestamps flagged header attributes and calls doTransaction, stopping at the
 * first SUCCESSFUL result. extractTXResult reads status, code and message from fields addressed as
 * "header.", "tail." or "body." paths and turns them into a TXResult.
 */
package com.velvora.oti.connection;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.lang.StringX;
import com.velvora.are.log.Log;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;

import java.util.Date;

/**
 * 通用的OTI连接抽象类
 */
public abstract class GenericConnection implements OTIConnection {
	/**
	 * Only stored and returned here; no method in this class reads the timeout.
	 */
	private int timeout = 0;
	/**
	 * The total number of attempts, not the number of extra retries; values of zero or below are
	 * treated as 1.
	 */
	private int maxRetryTimes = 1;
	private String describe;
	private boolean closed=true;
	
	/**
	 * By default the status and the error code are read from the same header field, and success
	 * means its value equals "0".
	 */
	private String statusField="header.errorCode";
	private String successfulStatus="0";
	private String errorCodeField="header.errorCode";
	private String errorMessageField="header.errorMessage";
	
	/**
	 * logger is initialized by "com.velvora.oti" logger
	 */
	protected Log logger=ARE.getLog("com.velvora.oti");
	
	/**
	 * @uml.property  name="timeout"
	 */
	public int getTimeout() {
		return timeout;
	}
	
	/**
	 * @param timeout
	 * @uml.property  name="timeout"
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * @uml.property  name="maxRetryTimes"
	 */
	public int getMaxRetryTimes() {
		return maxRetryTimes;
	}

	/**
	 * @param maxRetryTimes
	 * @uml.property  name="maxRetryTimes"
	 */
	public void setMaxRetryTimes(int maxRetryTimes) {
		this.maxRetryTimes = maxRetryTimes;
	}

	/**
	 * @uml.property  name="describe"
	 */
	public String getDescribe() {
		return describe;
	}

	/**
	 * @param describe
	 * @uml.property  name="describe"
	 */
	public void setDescribe(String describe) {
		this.describe = describe;
	}

	protected abstract void openConnection() throws TXException;
	protected abstract void closeConnection() throws TXException;
	
	/*公共成员变量*/
	public final String getStatusField() {
		return statusField;
	}
	final public void setStatusField(String statusField) {
		this.statusField = statusField;
	}
	public final String getSuccessfulStatus() {
		return successfulStatus;
	}
	final public void setSuccessfulStatus(String successfulStatus) {
		this.successfulStatus = successfulStatus;
	}
	final public String getErrorCodeField() {
		return errorCodeField;
	}
	final public void setErrorCodeField(String errorCodeField) {
		this.errorCodeField = errorCodeField;
	}
	final public String getErrorMessageField() {
		return errorMessageField;
	}
	final public void setErrorMessageField(String errorMessageField) {
		this.errorMessageField = errorMessageField;
	}
	
	
	
	public void open() throws TXException{
		openConnection();
		// The connection is marked open only after openConnection returns without throwing.
		closed=false;
	}
	public void close() throws TXException {
		closeConnection();
		closed=true;
	}
	public boolean isClosed() {
		return closed;
	}
	protected void trace(String msg,Object obj){
		// Skips all string building when tracing is off. Transactions, results and byte arrays are
		// logged as the message line only, without their contents.
		if(!logger.isTraceEnabled())
			return;
		StringBuffer sb=new StringBuffer(msg);
		sb.append("\n");		
		if(obj==null){
			sb.append("NULL");
		}else if(obj instanceof OTITransaction ||obj instanceof TXResult ||obj instanceof byte[] ||obj instanceof byte[][]){
			//Ignore for output
		}else{
			sb.append(obj);
		}
		logger.trace(sb);
	}
	protected void resetTransaction(OTITransaction txn) throws TXException{		
	}
	
	/**
	 * execute the transaction
	 * 
	 * @param transaction
	 * @return the transaction execute result
	 * @throws TXException
	 */
	final public TXResult executeTransaction(OTITransaction transaction)
			throws TXException {
		TXResult result = null;
		
		trace("Original Trasaction: ",transaction);
		resetTransaction(transaction);
		trace("After resetTrasaction: ",transaction);
		
		int maxTry=getMaxRetryTimes();

		if(maxTry<=0){
			logger.debug("Max Retry times is : "+maxTry+", reset to 1");
			maxTry=1;
		}
		
		// Example: with maxRetryTimes 3, doTransaction runs up to three times; the last result is
		// returned even if it failed or is null.
		for(int r=1;r<=maxTry;r++){
			
			// The timestamp is refreshed on every attempt, so each retried request carries the
			// current time.
			setTransactionTimeStamp(transaction);
			
			trace("Execute Transaction trytimes : "+r,transaction);
			
			result = doTransaction(transaction);
			
			if(result!=null && result.getStatus()==TXResult.SUCCESSFUL)
				break;
			
		}
		return result;
	}
	
	private void setTransactionTimeStamp(OTITransaction transaction){
		BizObject bo=transaction.getRequestHeader();
		if(bo==null)
			return;
		DataElement[] des=bo.getAttributes();
		for(int i=0;i<des.length;i++){
			// Only attributes whose "autoSetTimeStamp" property parses as true through
			// StringX.parseBoolean are overwritten with the current Date.
			if(StringX.parseBoolean(des[i].getProperty("autoSetTimeStamp"))){
				des[i].setValue(new Date());
			}
		}
	}
	abstract protected TXResult doTransaction(OTITransaction transaction)
	throws TXException;
	
	protected TXResult extractTXResult(OTITransaction transaction){
		TXResult tr=null;
		String success =getSuccessfulStatus();
		// Each configuration or data problem yields a failed result with code "-1" and a message
		// naming the problem.
		if(success==null){
			tr=TXResult.getFailedResult();
			tr.setCode("-1");
			tr.setMessage("successfulStatus not defined");
			return tr;
		}
		DataElement resStatus = getResponseField(transaction,getStatusField());
		if(resStatus==null){
			tr=TXResult.getFailedResult();
			tr.setCode("-1");
			tr.setMessage("statusField define error: "+getStatusField());
			return tr;
		}
		if(resStatus.isNull()){
			tr=TXResult.getFailedResult();
			tr.setCode("-1");
			tr.setMessage("response status is null!");
			return tr;
		}
		// The string comparison is tried first, and then a numeric one. For example, success "0"
		// and a response "00" differ as strings but match if getInt returns 0. A non-numeric
		// success value ends in failure through NumberFormatException.
		if(resStatus.getString().equals(success)){
			tr=TXResult.getSuccessfulResult();
		}else{
			try{
				int r=resStatus.getInt();
				int s=Integer.parseInt(success);
				if(r==s){
					tr=TXResult.getSuccessfulResult();
				}else{
					tr=TXResult.getFailedResult();
				}
			}catch(NumberFormatException ex){
				tr=TXResult.getFailedResult();
			}
		}
		DataElement ec = getResponseField(transaction, getErrorCodeField());
		DataElement em = getResponseField(transaction, getErrorMessageField());
		// The code falls back to "-1" when the error-code field cannot be resolved. The message
		// falls back to a status comparison text, even on success.
		tr.setCode((ec==null)?"-1":ec.getString());
		if(em!=null){
			tr.setMessage(em.getString());
		}else{
			tr.setMessage("response status is : "+resStatus.getString()+", expected successful status is : "+success);
		}
		return tr;
	}
	/**
	 * Resolves a path to a response attribute: "header.x" and an unprefixed "x" read the header,
	 * "tail.x" reads the tail, and "body.x" reads the first body row. For example,
	 * "header.errorCode" becomes "errorCode" after substring(7). A missing object or a
	 * JBOException gives null.
	 */
	private DataElement getResponseField(OTITransaction transaction,String resField){
		if(resField==null)
			return null;
		BizObject bo=null;
		DataElement f =null;
		String fname=null;
		if(resField.startsWith("header.")){
			bo=transaction.getResponseHeader();
			fname=resField.substring(7);
		}else if(resField.startsWith("tail.")){
			bo=transaction.getResponseTail();
			fname=resField.substring(5);
		}else if(resField.startsWith("body.")){
			fname=resField.substring(5);
			if(transaction.getResponseBody()!=null)
				bo = transaction.getResponseBody().getObject(0);
		}else{
			bo=transaction.getResponseHeader();
			fname=resField;
		}
		if(bo!=null)try{
			f=bo.getAttribute(fname);
		}catch(JBOException e){
			logger.debug(e);
			f=null;
		}
		return f;
	}
	
	public void setProperty(String propName,String propValue){
		// Sets a bean-style property on this connection by name through ObjectX.setPropertyX.
		ObjectX.setPropertyX(this, propName, propValue,false);
	}
}
