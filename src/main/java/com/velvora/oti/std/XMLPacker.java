/*
 * Builds and reads XML messages for a transaction exchange by plain string concatenation on the
 * way out and a parsed Document on the way in. packRequestHead writes the XML declaration, opens
 * the message element and writes msg_head. packRequestBody writes msg_body from the transaction's
 * request header, body rows and tail, then closes the message element, so its bytes complete the
 * head's bytes only when placed after them. The unpack methods read msg_head into a ResMsgHeader
 * and copy msg_body values into the transaction's response objects by position rather than by
 * field name.
 */
package com.velvora.oti.std;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.log.Log;
import com.velvora.are.util.xml.Document;
import com.velvora.are.util.xml.Element;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;

import java.io.ByteArrayInputStream;
import java.util.List;

import mybank.fjhx.MsgHeader;
import mybank.fjhx.OTIHelper;
import mybank.fjhx.ResMsgHeader;

public class XMLPacker implements MessagePacker{

	/**
	 * Shared logger; parse and attribute-lookup failures are logged at debug level before being
	 * rethrown as TXException.
	 */
	protected Log logger = ARE.getLog();
	/**
	 * 打包请求返回电文组行串
	 * 
	 * @param transaction
	 * @param encoding
	 * @return 打包电文组行串
	 * @throws TXException
	 */
	public byte[] packRequestBody(OTITransaction transaction,String encoding) throws TXException {
		// The sections are appended in the fixed order main_data, detail_data, additional_data.
		StringBuffer sb = new StringBuffer();
		sb.append(getBodyNode());

		// MainData
		BizObject header = transaction.getRequestHeader();
		if (header != null) {
			sb.append(getMainDataNode());
			sb = generateBlock(sb, header);
			sb.append(getEndMainDataNode());
		} else {
			// A missing request header still yields an empty main_data element, unlike a missing
			// tail, which leaves additional_data out entirely.
			sb.append("<main_data />");
		}

		// DetailData
		TXMessageBody body = transaction.getRequestBody();
		if (body != null) {
			int bodysize = body.size();
			// The row count written into the rows attribute here is what parseDetailData later
			// reads back to drive its loop.
			sb.append(getDetailDataNode(bodysize));
			for (int i = 0; i < bodysize; i++) {
				sb.append(getRowNode());
				BizObject bo = body.getObject(i);
				// generateBlock appends to the same buffer and returns it, so reassigning sb keeps
				// the same object.
				sb = generateBlock(sb, bo);
				sb.append(getEndRowNode());
			}
			sb.append(getEndDetailDataNode());
		} else {
			sb.append("<detail_data />");
		}

		// AdditionalData
		BizObject tail = transaction.getRequestTail();
		if (tail != null) {
			sb.append(getAdditionalDataNode());
			sb = generateBlock(sb, tail);
			sb.append(getEndAdditionalDataNode());
		}

		sb.append(getEndBodyNode());

		sb.append("</message>");
		return OTIHelper.getBytesFromString(sb.toString(),encoding); 
	}
	
	/**
	 * 打包请求头电文组行串
	 * 
	 * @param reqHead
	 * @param encoding
	 * @return 打包的请求头电文组行串
	 * @throws TXException
	 */
	public byte[] packRequestHead(MsgHeader reqHead,String encoding) throws TXException {
		StringBuffer sb = new StringBuffer();
		// The encoding named in the declaration is the same one used to turn the text into bytes,
		// so a parser decodes what was written.
		sb.append("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
		sb.append("<message>");
		// 电文头header
		sb.append("<msg_head>");
		// The version element is always written; every other element below is skipped only when
		// its value equals the empty string.
		sb.append("<version>").append(escapeXml(reqHead.getVersion())).append("</version>");
		if(!"".equals(reqHead.getUnitCode()))sb.append("<unit_code>").append(escapeXml(reqHead.getUnitCode())).append("</unit_code>");
		if(!"".equals(reqHead.getTxDate()))sb.append("<tx_date>").append(escapeXml(reqHead.getTxDate())).append("</tx_date>");
		if(!"".equals(reqHead.getTxTime()))sb.append("<tx_time>").append(escapeXml(reqHead.getTxTime())).append("</tx_time>");
		if(!"".equals(reqHead.getOperator()))sb.append("<operator>").append(escapeXml(reqHead.getOperator())).append("</operator>");
		if(!"".equals(reqHead.getChecker()))sb.append("<checker>").append(escapeXml(reqHead.getChecker())).append("</checker>");
		if(!"".equals(reqHead.getAuthOpr()))sb.append("<auth_opr>").append(escapeXml(reqHead.getAuthOpr())).append("</auth_opr>");
		if(!"".equals(reqHead.getFunction()))sb.append("<function>").append(escapeXml(reqHead.getFunction())).append("</function>");
		if(!"".equals(reqHead.getCliSerialNo()))sb.append("<cli_serial_no>").append(escapeXml(reqHead.getCliSerialNo())).append("</cli_serial_no>");
		if(!"".equals(reqHead.getTermiMark()))sb.append("<termi_mark>").append(escapeXml(reqHead.getTermiMark())).append("</termi_mark>");
		if(!"".equals(reqHead.getMthd()))sb.append("<mthd>").append(escapeXml(reqHead.getMthd())).append("</mthd>");
		if(!"".equals(reqHead.getTxSerialNo()))sb.append("<tx_serial_no>").append(escapeXml(reqHead.getTxSerialNo())).append("</tx_serial_no>");
		if(!"".equals(reqHead.getTxCode()))sb.append("<tx_code>").append(escapeXml(reqHead.getTxCode())).append("</tx_code>");
		sb.append("</msg_head>");
		return OTIHelper.getBytesFromString(sb.toString(),encoding);
	}
	
	/**
	 * 处理响应返回电文组行串
	 * 
	 * @param responseData
	 * @param transaction
	 * @param encoding
	 * @throws TXException
	 */
	@SuppressWarnings("rawtypes")
	public void unpackResponseBody(byte[] responseData, OTITransaction transaction,String encoding) throws TXException {
  		// The whole byte array is parsed; any parse failure, or a response without msg_body, ends
  		// the call with a TXException before any response object is touched.
  		ByteArrayInputStream bas = new ByteArrayInputStream(responseData,0,responseData.length);
  		Document doc = null;
		Element xRoot = null;
		Element xBody = null;
		List mainDataList = null;
		List additionalDataList = null;
		try{
  			doc = new Document(bas);
  			xRoot=doc.getRootElement();
  			xBody = xRoot.getChild("msg_body");
  		}catch(Exception e){
  			logger.debug(e);
  			throw new TXException("Parse response message failed!",e);
  		}
		if(xBody == null) throw new TXException("No msg_body in response message!");
		// 响应主数据
  		mainDataList = xBody.getChildren("main_data");
		// main_data is copied only when at least one such element exists and the transaction
		// supplies a response header object to receive it.
		if (mainDataList.size() != 0) {
			BizObject main = transaction.getResponseHeader();
			if (main != null)
			this.parserCommon(mainDataList,main);
		}
		
		// 响应详单表格数据
		TXMessageBody detail = transaction.getResponseBody();
		// Detail rows are parsed only when the transaction supplies a response body;
		// parseDetailData then expects a detail_data element carrying a rows attribute.
		if (detail != null) 
			this.parseDetailData(xBody, detail);
		
		// 响应附加表
		additionalDataList = xBody.getChildren("additional_data");
		if (additionalDataList.size() != 0) {
			BizObject additional = transaction.getResponseTail();
			if (additional != null)
				this.parserCommon(additionalDataList,additional);
		}
	}
	
	/**
	 * 处理返回消息头电文组行串
	 * 
	 * @param responseData
	 * @param encoding
	 * @return 响应消息头
	 * @throws TXException
	 */
	public ResMsgHeader unpackResponseHead(byte[] responseData,String encoding) throws TXException{
		// Only the message header is extracted here; msg_body is left for unpackResponseBody.
		ByteArrayInputStream bas = new ByteArrayInputStream(responseData,0,responseData.length);
  		Document doc = null;
		try{
  			doc = new Document(bas);
  		}catch(Exception e){
  			logger.debug(e);
  			throw new TXException("Parse response message failed!",e);
  		}
		return this.parserMessageHeader(doc);
	}
	
	/**
	 * 生成主要数据节点电文字符串
	 * @param sb 原始电文头字符组
	 * @param bo 需要解析的业务对象
	 * @return 生成的字符组
	 */
	public StringBuffer generateBlock(StringBuffer sb, BizObject bo) {
		// Fields are emitted in the order getAttributes returns them, which is the order the
		// unpack side relies on when it maps values back by index.
		DataElement[] elements = bo.getAttributes();
		for (int i = 0; i < elements.length; i++) {
			sb.append(generateNode(elements[i].getName(),elements[i].getString()));
		}
		return sb;
	}

	/**
	 * 将一个键值转化为标准电文字符串
	 * @param nodeName  节点名称
	 * @param nodeValue 节点值
	 * @return string 电文字符串
	 */
	public String generateNode(String nodeName, String nodeValue) {
		StringBuffer sb = new StringBuffer();
		// Both the attribute name and the text are escaped; for example name amt and value 1<2
		// give <field name="amt">1&lt;2</field>.
		sb.append("<field name=\"").append(escapeXml(nodeName)).append("\">").append(escapeXml(nodeValue)).append("</field>");
		return sb.toString();
	}

	/**
	 * 转义XML特殊字符，null原样返回
	 * @param value 原始值
	 * @return 转义后的值
	 */
	private String escapeXml(String value) {
		if (value == null)
			return value;
		// The ampersand is replaced first so the entities added by later replacements are not
		// escaped again; for example a<b&c becomes a&lt;b&amp;c.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 分析消息头
	 * 
	 * @param doc
	 *            xml文档
	 * @return 响应消息头
	 */
	public ResMsgHeader parserMessageHeader(Document doc) {
		ResMsgHeader header = new ResMsgHeader();
		Element xRoot=doc.getRootElement();
		// Without msg_head, an empty ResMsgHeader is returned rather than an error.
		Element xheader = xRoot.getChild("msg_head");
		if(xheader!=null){
			// Each of the four fields is set only when its element exists and its trimmed text is
			// non-empty, so absent or blank values leave the header's own defaults.
			if (xheader.getChild("succ_flag") != null && !"".equals(xheader.getChild("succ_flag").getTextTrim())) // 成功标志
				header.setSuccFlag(xheader.getChild("succ_flag").getTextTrim());
			if (xheader.getChild("ret_code") != null && !"".equals(xheader.getChild("ret_code").getTextTrim())) // 返回码
				header.setRetCode(xheader.getChild("ret_code").getTextTrim());
			if (xheader.getChild("ret_explain") != null && !"".equals(xheader.getChild("ret_explain").getTextTrim())) // 返回码备注
				header.setRetExplain(xheader.getChild("ret_explain").getTextTrim());
			if (xheader.getChild("rider") != null && !"".equals(xheader.getChild("rider").getTextTrim())) // 备注
				header.setRider(xheader.getChild("rider").getTextTrim());
		}
		return header;
	}
	
	/**
	 * 分析消息中数据意义 main_data/additional_data
	 * 
	 * @param xFields
	 *            响应消息列表
	 * @param bo
	 *            和响应消息列表对应的JBO对象
	 * @throws TXException
	 */
	@SuppressWarnings("rawtypes")
	public void parserCommon(List xFields, BizObject bo) throws TXException {
		Element xField = null;
		// Mapping is positional: the text of element i is written to attribute i of bo, so element
		// order must match attribute order.
		for (int i = 0; i < xFields.size(); i++) {
			xField = (Element) xFields.get(i);
			DataElement de = null;
			try{
				// A JBOException from the lookup stops parsing and is wrapped, while a null
				// attribute just skips that element.
				de=bo.getAttribute(i);
			}catch(JBOException e){
				logger.debug(e);
				throw new TXException(e);
			}
			if (de != null)
				de.setValue(xField.getTextTrim());
		}
	}
	
	/**
	 * 分析消息中详单数据 detail_data
	 * 
	 * @param xBody
	 *            消息体节点
	 * @param detail
	 *            响应消息对应的业务对象
	 */
	@SuppressWarnings("rawtypes")
	public  void parseDetailData(Element xBody, TXMessageBody detail) throws TXException {
		Element xElement = xBody.getChild("detail_data");
		List rowList= xElement.getChildren("row");
		String len = xElement.getAttributeValue("rows");
		// The rows attribute must be a decimal integer; it sets the loop count, and each index is
		// then looked up among the row children.
		int detailSize = Integer.parseInt(len);
		BizObject bo = null;
		Element rowElement = null;
		List xFields = null;
		for (int i = 0; i < detailSize; i++) {
			// A new object is created in detail for every row, so for rows="2" two objects are
			// added and each receives its row's field values.
			bo = detail.createObject();
			rowElement = (Element) rowList.get(i);
			xFields = rowElement.getChildren();
			Element xField = null;
			// Within a row, child j fills attribute j; for example a row with three field children
			// sets attributes 0, 1 and 2, ignoring their name attributes.
			for(int j=0;j< xFields.size();j++){
				xField = (Element) xFields.get(j);
				DataElement de = null;
				try{
					de=bo.getAttribute(j);
				}catch(JBOException e){
					logger.debug(e);
					throw new TXException(e);
				}
				if (de != null)
					de.setValue(xField.getTextTrim());
			}
		}
	}
	
	/**
	 * 请求主体数据节点
	 * @return 请求主体数据节点标签
	 */
	public String getBodyNode() {
		return "<msg_body>";
	}
	public String getEndBodyNode() {
		return "</msg_body>";
	}
	/**
	 * 生成主要数据节点电文字符串
	 * @return 主要数据节点电文字符串
	 */
	public String getMainDataNode() {
		return "<main_data>";
	}
	/**
	 * 结束主要数据节点标签
	 * @return 结束主要数据节点标签
	 */
	public String getEndMainDataNode(){
		return "</main_data>";
	}
	/**
	 * 生成详单数据节点电文字符串
	 * @return 详单数据数据节点
	 */
	public String getDetailDataNode(int size) {
		StringBuffer sb = new StringBuffer();
		// For size 3 this yields <detail_data rows="3" >.
		sb.append("<detail_data rows=\"").append(size).append("\" >");
		return sb.toString();
	}
	/**
	 * 结束详单数据节点标签
	 * @return 详单数据节点结束标签
	 */
	public String getEndDetailDataNode() {
		return "</detail_data>";
	}
	/**
	 * 详情数据行节点标签
	 * @return 数据行节点标签
	 */
	public String getRowNode() {
		return "<row>";
	}
	/**
	 * 数据行节点标签结束
	 * @return 结束数据行节点标签
	 */
	public String getEndRowNode() {
		return "</row>";
	}
	
	/**
	 * 生成附加数据节点电文字符串
	 * @return 附加数据数据节点
	 */
	public String getAdditionalDataNode() {
		return "<additional_data>";
	}
	/**
	 * 结束附加单数据节点标签
	 * @return 附加数据节点结束标签
	 */
	public String getEndAdditionalDataNode() {
		return "</additional_data>";
	}

}
