/*
 * Abstract web-service client connection with no socket of its own, so open and close do nothing
 * and isClosed is always false. executeTransaction runs a fixed pipeline. It reads the endpoint
 * and operation from request-header attributes whose names can be configured, flattens the request
 * body's objects into one positional Object array, and calls the subclass's callService. It then
 * offers the returned array to the resultTryout hook and spreads the array back over newly created
 * response-body objects. A FAILED result from the hook skips building the response, and a null
 * result means success.
 */
package com.velvora.oti.connection;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.log.Log;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.TXResult;

import java.util.Date;

/**
 * 作为Webservice客户端 调用Webservice的连接类，继承自OTIConnection
 * <br>请求报文头中用两个属性分别保存Endpoint (http://ip:port/wsname?serviceName?WSDL格式)和 操作名(wsdl的 operation)
 * <br>属性名默认分别为"endpoint"和 "operation"，可通过设置操作名(EndpointAttribute/OperationAttribute)改变属性名
 */
public abstract class WSClient implements OTIConnection {
	/**
	 * Header attribute names that getEndpoint and getOperation look up; other names can be set
	 * through the setters or setProperty.
	 */
	private String endpointAttribute="endpoint";
	private String operationAttribute="operation";
	
	protected Log logger = ARE.getLog("com.velvora.oti.WSClient");
	
	/**
	 * webservice地址对应的头属性名
	 * @return
	 */
	public final String getEndpointAttribute() {
		return endpointAttribute;
	}
	
	/**
	 * webservice地址对应的头属性名
	 * @param endpointAttribute
	 */
	public final void setEndpointAttribute(String endpointAttribute) {
		this.endpointAttribute = endpointAttribute;
	}

	/**
	 * webservice操作名对应的头属性名
	 * @return
	 */
	public final String getOperationAttribute() {
		return operationAttribute;
	}

	/**
	 * webservice操作名对应的头属性名
	 * @param operationAttribute
	 */
	public final void setOperationAttribute(String operationAttribute) {
		this.operationAttribute = operationAttribute;
	}

	public void close() throws TXException {
		//WebService无连接在打开/关闭		
	}

	public void open() throws TXException {
		//WebService无连接在打开/关闭
	}	
	
	/**
	 * Always false because nothing is held open, so this connection never looks like it needs
	 * reopening.
	 */
	public boolean isClosed() {
		return false;
	}

	public void setProperty(String propName, String propValue) throws TXException {
		ObjectX.setPropertyX(this, propName, propValue, false);
	}
	
	/**
	 * 服务返回到报文前，处理返回的Object[] data
	 * @param trans
	 * @param data
	 * @return
	 */
	protected TXResult resultTryout(OTITransaction trans,Object[] data){
		// Hook for subclasses; the default null lets executeTransaction build the response and
		// report success.
		return null;
	}
	
	public TXResult executeTransaction(OTITransaction trans) throws TXException {
		TXResult result=null;
		//获得访问地址
		String endpoint=getEndpoint(trans);
		//获得操作名
		String operation=getOperation(trans);
		//构造请求参数
		Object[] para=getRequestParameter(trans);
		//访问service
		Object[] resMessage= callService(trans,endpoint,operation, para);
		//处理数据
		result=resultTryout(trans,resMessage);
		// A FAILED result returns before buildResponseMessage, so the response body is left as it
		// was.
		if(result!=null && result.getStatus()==TXResult.FAILED){
			logger.debug("Transaction failed, return immediatly!");
			return result;
		}
		//构造返回报文
		buildResponseMessage(trans,resMessage);
		// A result from the hook that did not fail is returned as is, after the response body has
		// been filled.
		if(result==null)
			result=TXResult.getSuccessfulResult();
		return result;		
	}
	
	/**
	 * 从交易头获得 Webservice地址
	 * @param trans
	 * @return
	 * @throws TXException
	 */
	protected String getEndpoint(OTITransaction trans) throws TXException{
		DataElement de=null;
		try {
			de = trans.getRequestHeader().getAttribute(this.getEndpointAttribute());
		} catch (JBOException e) {
			logger.debug(e);
			throw new TXException(e);
		}
		// A missing attribute and one holding null both end in a TXException.
		if(de!=null && !de.isNull())
			return de.getString();
		else
			throw new TXException("No 'endpoint' attribute defined in request header ");			
	}
	
	/**
	 * 从交易头获得Webservices操作名
	 * @param trans
	 * @return
	 * @throws TXException
	 */
	protected String getOperation(OTITransaction trans) throws TXException{
		DataElement de=null;
		try {
			de = trans.getRequestHeader().getAttribute(this.getOperationAttribute());
		} catch (JBOException e) {
			logger.debug(e);
			throw new TXException(e);
		}
		if(de!=null && !de.isNull())
			return de.getString();
		else
			throw new TXException("No 'operation' attribute defined in request header ");		
	}
	
	/**
	 * 将TXMessageBody转换成Object[]
	 * @param trans
	 * @return
	 */
	protected Object[] getRequestParameter(OTITransaction trans){
		TXMessageBody mb=trans.getRequestBody();
		if(mb==null || mb.size()<1)
			return new Object[0];
		// Size is the first object's attribute count times the object count; example: 3 objects of
		// 4 attributes give 12 slots, filled object by object in attribute order.
		Object[] para=new Object[mb.getObject(0).getAttributeNumber()*mb.size()];
		int paramIndex=0;
		for(int i=0;i<mb.size();i++){
			BizObject bo=mb.getObject(i);			
			DataElement[] elements=bo.getAttributes();
			for(int j=0;j<elements.length;j++){
				para[paramIndex]=getDataElementValue(elements[j]);
				paramIndex++;
			}
		}
		return para;
	}
	
	/**
	 * 获得DataElement的java对象值
	 * @param de
	 * @return Object
	 */
	private Object getDataElementValue(DataElement de){
		Object value=null;
		// Each type code picks a getter: 1 boxes getInt as Integer, 2 getLong as Long, 4 getDouble
		// as Double, 8 getBoolean as Boolean, 16 passes getDate, and any other code passes the
		// string value.
		switch (de.getType()){
			case 1:
				value=new Integer(de.getInt());					
				break;
			case 2:
				value=new Long(de.getLong());
				break;
			case 4:
				value=new Double(de.getDouble());
				break;
			case 8:
				value=new Boolean(de.getBoolean());
				break;
			case 16:
				value=de.getDate();
				break;
			default:
				value=de.getString();
				break;
		}
		return value;
	}
	
	/**
	 * 将Object[]转为TXMessageBody
	 * @param trans
	 * @param resMessage
	 * @throws TXException
	 */
	protected void buildResponseMessage(OTITransaction trans,Object[] resMessage) throws TXException{
		TXMessageBody resBody=trans.getResponseBody();
		// Without a response body, the values returned by the service are discarded.
		if(resBody==null)
			return;
		//清空Object
		resBody.removeAllObjects();
		int messageIndex=0;
		int attributeIndex=0;
		BizObject rb=null;
		// Values are consumed in order, one attribute at a time; example: 7 values with
		// 3-attribute objects fill two objects and set only the first attribute of a third.
		while(messageIndex<resMessage.length){
			if (rb==null){
				rb=resBody.createObject();
				// If no further object can be created, the loop stops and any values left over are
				// dropped.
				if(rb==null)//不可以创建新Object,结束处理
					break;
				else
					attributeIndex=0;
			}
			// Once every attribute of the current object is set, rb is cleared so the next pass
			// creates a new object without consuming a value.
			if(attributeIndex==rb.getAttributeNumber()){
				//消息处理结束，转为下一个消息
				rb=null;
				continue;
			}
			try {
				DataElement de=rb.getAttribute(attributeIndex);
				setDataElementValue(de,resMessage[messageIndex]);
				
				messageIndex++;
				attributeIndex++;
				
			} catch (JBOException e) {
				logger.debug(e);
				throw new TXException(e);
			}
		}		
	}
	
	/**
	 * 设置DataElement的值
	 * @param de
	 * @param value
	 */
	private void setDataElementValue(DataElement de, Object value) {
		// A null value sets the attribute to null whatever its type.
		if (value == null) {
			de.setNull();
			return;
		}
		// The casts mirror getDataElementValue, so a value whose class does not match the
		// attribute's type code, such as an Integer for code 2, throws ClassCastException; the
		// default branch accepts any object through toString.
		switch (de.getType()) {
		case 1:
			de.setValue(((Integer) value).intValue());
			break;
		case 2:
			de.setValue(((Long) value).longValue());
			break;
		case 4:
			de.setValue(((Double) value).doubleValue());
			break;
		case 8:
			de.setValue(((Boolean) value).booleanValue());
			break;
		case 16:
			de.setValue((Date) value);
			break;
		default:
			de.setValue(value.toString());
			break;
		}
    }	
	/**
	 * 执行webservice操作
	 * @param trans
	 * @param endpoint webservice地址
	 * @param operationName
	 * @param arg0
	 * @return Object[]
	 * @throws TXException
	 */
	public abstract Object[] callService(OTITransaction trans, String endpoint, String operationName,Object[] arg0) throws TXException;
	
}
