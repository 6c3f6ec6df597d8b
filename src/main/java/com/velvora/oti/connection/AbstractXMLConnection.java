/*
 * Builds an XML request message as plain text from a transaction's request header and body.
 * getRequestHeader writes each request-header attribute as an element named by its label, with its
 * value passed through XMLDocumentPacker.escapeXml, inside the header node tags. getRequestBody
 * writes one row element per body object, with the same per-attribute elements, inside the body
 * node tags. buildRequestXMLMsg concatenates the declaration, header, body and tail strings in
 * that order. The before/after hooks return empty strings, so subclasses can add text around the
 * header and body sections; tag names come from the node-name fields.
 */
package com.velvora.oti.connection;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.TXResult;
import com.velvora.oti.packer.XMLDocumentPacker;

public abstract class AbstractXMLConnection implements OTIConnection {
	/**
	 * Until setHeaderNode, setBodyNode or setRowNode is called, these placeholder strings are used
	 * as the actual tag names in the generated XML.
	 */
	private String headerNode="undefineHeader";
	private String bodyNode="undefineBody";
	private String rowNode="undefineRow";
	/**
	 * Both encodings are only stored and returned here; no method in this class reads them when
	 * building text.
	 */
	private String sendMsgEncoding="";/*发送的数据的编码*/
	private String returnMsgEncoding="";/*返回的数据的编码*/
	/**
	 * Starts false and is set to true only by close; nothing in this class sets it back.
	 */
	private boolean closed=false;
	abstract public void open() throws TXException;
	abstract public void closeConnecion();
/*第一步生成请求信息：
 * 1、生成XMLHeader。
 * 2、生成报文header头信息。
 * 3、生成报文体信息。
 * 4、生成报文尾部信息。
 * 5、组装请求信息。*/
	public String getRequestHeader(OTITransaction txn){
		StringBuffer str = new StringBuffer();
		// The transaction must carry a request header; a null header would throw
		// NullPointerException at getAttributes.
		BizObject reqObj = txn.getRequestHeader();
		str.append(beforHeader(txn));
		str.append(getStartHeaderNode(txn));
		DataElement[] deArr=reqObj.getAttributes();
		// Example: with header node "H" and attributes A=1 and B=2, the loop produces
		// <H><A>1</A><B>2</B></H>, with the hook text placed around it.
		for(int i=0;i<deArr.length;i++){
			str.append("<").append(deArr[i].getLabel()).append(">");
			str.append(XMLDocumentPacker.escapeXml(deArr[i].getString()));
			str.append("</").append(deArr[i].getLabel()).append(">");
		}
		str.append(getEndHeaderNode(txn));
		str.append(afterHeader(txn));
		return str.toString();
	}
	public String getRequestBody(OTITransaction txn){
		StringBuffer str = new StringBuffer();
		TXMessageBody body = txn.getRequestBody();
		str.append(beforBody(txn));
		str.append(getStartBodyNode(txn));
		// An empty body still produces the open and close body tags with no rows between them.
		for (int i = 0; i < body.size(); i++) {
			str.append(getStartRowNode(txn));
			BizObject reqObj = body.getObject(i);
			DataElement[] deArr=reqObj.getAttributes();
			for(int j=0;j<deArr.length;j++){
				str.append("<").append(deArr[j].getLabel()).append(">");
				str.append(XMLDocumentPacker.escapeXml(deArr[j].getString()));
				str.append("</").append(deArr[j].getLabel()).append(">");
			}
			str.append(getEndRowNode(txn));
		}
		str.append(getEndBodyNode(txn));
		str.append(afterBody(txn));
		return str.toString();
	}
	public String getRequestTail(OTITransaction txn){
		return "";
	}
	/**
	 * Plain concatenation in parameter order, with no separators or checks, so each part must
	 * already be well-formed text.
	 */
	public String buildRequestXMLMsg(OTITransaction txn,
			String xmlHeader, String requestHeader, String requestBody,String requestTail){
		StringBuffer str = new StringBuffer();
		str.append(xmlHeader);
		str.append(requestHeader);
		str.append(requestBody);
		str.append(requestTail);
		return str.toString();
	}
	
	public TXResult executeTransaction(OTITransaction txn) throws TXException {
		return null;
	}
	
	
/*第二步生成返回信息：
 * */
	public TXResult buildResponseXMLmsg(String msg,OTITransaction txn) {
		return null;
	}
/*公用方法*/
	//start****************************Common Methods******************************
	/*insert xml header or set attribute of xml header node*/
	protected String getXMLHeader(OTITransaction txn){
		return "<?xml version=\"1.0\" encoding=\"gb18030\" ?>";
	}

	/**
	 * The before/after hooks default to empty strings, so by default the node tags are the only
	 * text around each section.
	 */
	protected String beforHeader(OTITransaction txn){
		return "";
	}
	protected String afterHeader(OTITransaction txn){
		return "";
	}
	
	protected String beforBody(OTITransaction txn){
		return "";
	}
	protected String afterBody(OTITransaction txn){
		return "";
	}
	/*get user define header,body, row node*/
	public String getStartHeaderNode(OTITransaction txn){
		// The start and end tag builders read the node name each time they are called, so changing
		// a name between the start and end calls would give mismatched tags.
		StringBuffer str=new StringBuffer();
		str.append("<").append(this.getHeaderNode()).append(">");
		return str.toString();
	}
	public String getEndHeaderNode(OTITransaction txn){
		StringBuffer str=new StringBuffer();
		str.append("</").append(this.getHeaderNode()).append(">");
		return str.toString();
	}
	public String getStartBodyNode(OTITransaction txn){
		StringBuffer str=new StringBuffer();
		str.append("<").append(this.getBodyNode()).append(">");
		return str.toString();
	}
	public String getEndBodyNode(OTITransaction txn){
		StringBuffer str=new StringBuffer();
		str.append("</").append(this.getBodyNode()).append(">");
		return str.toString();
	}
	public String getStartRowNode(OTITransaction txn){
		StringBuffer str=new StringBuffer();
		str.append("<").append(this.getRowNode()).append(">");
		return str.toString();
	}
	public String getEndRowNode(OTITransaction txn){
		StringBuffer str=new StringBuffer();
		str.append("</").append(this.getRowNode()).append(">");
		return str.toString();
	}
	//end******************************Common Methods********************************
	
	public boolean isClosed() {
		return closed;
	}
	public void close() throws TXException {
		// closeConnecion runs first, so if it throws a runtime exception, closed stays unchanged.
		closeConnecion();
		closed = true;
	}
	public void setHeaderNode(String headerNodeName){
		this.headerNode = headerNodeName;
	}
	public void setBodyNode(String bodyNodeName){
		this.bodyNode = bodyNodeName;
	}
	public void setRowNode(String rowNodeName){
		this.rowNode = rowNodeName;
	}
	public String getHeaderNode() {
		return headerNode;
	}
	public String getBodyNode() {
		return bodyNode;
	}
	public String getRowNode() {
		return rowNode;
	}
	public String getSendMsgEncoding() {
		return sendMsgEncoding;
	}
	public void setSendMsgEncoding(String sendMsgEncoding) {
		this.sendMsgEncoding = sendMsgEncoding;
	}
	public String getReturnMsgEncoding() {
		return returnMsgEncoding;
	}
	public void setReturnMsgEncoding(String returnMsgEncoding) {
		this.returnMsgEncoding = returnMsgEncoding;
	}
}
