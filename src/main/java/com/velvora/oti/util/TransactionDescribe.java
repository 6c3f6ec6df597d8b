package com.velvora.oti.util;

/**
 * <p>描述：保存交易描述信息的对象
 */
public class TransactionDescribe extends OTIDescribe {
	/**
	 * The setters store values as given; nothing here checks that a named class exists or that a
	 * code is non-empty.
	 */
	private String code;//交易代码

	//请求的信息
	private String requestHeaderObject;     //请求信息头对象		
	private String requestBodyObject;	    //请求信息体对象
	private String requestTailObject;		//请求信息尾对象
	/**
	 * Stays 0 until set. This class neither interprets 0 nor enforces the limit.
	 */
	private int requestMaxSize;           	//请求信息包最大长度
	
	
	//返回的信息
	private String responseHeaderObject;    //返回信息头对象		
	private String responseBodyObject;	    //返回信息体对象
	private String responseTailObject;		//返回信息尾对象
	/**
	 * Also 0 until set and unchecked here, like requestMaxSize.
	 */
	private int responseMaxSize;           	//返回信息包最大长度	
	
	/**
	 * 获得交易代码
	 * 
	 * @return 交易代码
	 */
	public final String getCode() {
		return code;
	}

	/**
	 * 设置交易代码
	 * 
	 * @param txCode
	 *            要设置的交易代码
	 */
	public final void setCode(String txCode) {
		this.code = txCode;
	}

	/**
	 * 获得请求信息头的类名
	 * 
	 * @return 请求信息头的类名
	 */
	public final String getRequestHeaderObject() {
		// The header, body and tail fields are plain Strings. Whatever resolves them as class
		// names does so elsewhere, and they may stay null.
		return requestHeaderObject;
	}

	/**
	 * 设置请求信息头的类名
	 * 
	 * @param requestHeaderObject
	 *            要设置的请求信息头的类名
	 */
	public final void setRequestHeaderObject(String requestHeaderObject) {
		this.requestHeaderObject = requestHeaderObject;
	}

	/**
	 * 获得请求信息体的类名
	 * 
	 * @return 请求信息体的类名
	 */
	public final String getRequestBodyObject() {
		return requestBodyObject;
	}

	/**
	 * 设置请求信息体的类名
	 * 
	 * @param requestBodyObject
	 *            要设置的请求信息体的类名
	 */
	public final void setRequestBodyObject(String requestBodyObject) {
		this.requestBodyObject = requestBodyObject;
	}
	
	/**
	 * 获得请求信息尾的类名
	 * 
	 * @return 请求信息尾的类名
	 */
	public final String getRequestTailObject() {
		return requestTailObject;
	}

	/**
	 * 设置请求信息尾的类名
	 * 
	 * @param requestTailObject
	 *            要设置的请求信息尾的类名
	 */
	public final void setRequestTailObject(String requestTailObject) {
		this.requestTailObject = requestTailObject;
	}

	/**
	 * 获得请求信息包的最大长度
	 * 
	 * @return 请求信息包的最大长度
	 */
	public final int getRequestMaxSize() {
		return requestMaxSize;
	}

	/**
	 * 设置请求信息包的最大长度
	 * 
	 * @param requestMaxSize
	 *            要设置的请求信息包的最大长度
	 */
	public final void setRequestMaxSize(int requestMaxSize) {
		this.requestMaxSize = requestMaxSize;
	}

	//返回的信息
	
	/**
	 * 获得响应信息头的类名
	 * 
	 * @return 响应信息头的类名
	 */
	public final String getResponseHeaderObject() {
		return responseHeaderObject;
	}

	/**
	 * 设置响应信息头的类名
	 * 
	 * @param responseHeaderObject
	 *            要设置的响应信息头的类名
	 */
	public final void setResponseHeaderObject(String responseHeaderObject) {
		this.responseHeaderObject = responseHeaderObject;
	}

	/**
	 * 获得响应信息体的类名
	 * 
	 * @return 响应信息体的类名
	 */
	public final String getResponseBodyObject() {
		return responseBodyObject;
	}

	/**
	 * 设置响应信息体的类名
	 * 
	 * @param responseBodyObject
	 *            要设置的响应信息体的类名
	 */
	public final void setResponseBodyObject(String responseBodyObject) {
		this.responseBodyObject = responseBodyObject;
	}

	
	/**
	 * 获得响应信息尾的类名
	 * 
	 * @return 响应信息尾的类名
	 */
	public final String getResponseTailObject() {
		return responseTailObject;
	}

	/**
	 * 设置响应信息尾的类名
	 * 
	 * @param responseTailObject
	 *            要设置的响应信息尾的类名
	 */
	public final void setResponseTailObject(String responseTailObject) {
		this.responseTailObject = responseTailObject;
	}

	
	
	/**
	 * 获得响应信息包的最大长度
	 * 
	 * @return 响应信息包的最大长度
	 */
	public final int getResponseMaxSize() {
		return responseMaxSize;
	}

	/**
	 * 设置响应信息包的最大长度
	 * 
	 * @param responseMaxSize
	 *            要设置的响应信息包的最大长度
	 */
	public final void setResponseMaxSize(int responseMaxSize) {
		this.responseMaxSize = responseMaxSize;
	}
}
