/*
 * Carries one transaction's code and name, its request and response parts (header, body and tail),
 * and two ByteBuffers for raw request and response bytes. The parts are plain fields set by
 * callers. The initRequest methods then fill the request parts from a JBO query run against each
 * part's object class. Header and tail take the query's single result by copying its attribute
 * values into the existing object, while the body is cleared and refilled with the result list.
 * Each init method returns silently when its part has not been set, so the setters must be called
 * first.
 */
package com.velvora.oti;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;

import java.util.List;

/**
 * <p>
 * Description: 交易对象，此对象为ARE平台内不同交易定义提供了一个统一标准
 * 对象的返回结果和请求内容等分别进行整体分析和定义。
 * </p>
 */
public class OTITransaction {
	/**
	 * Fixed at construction; there is no setter.
	 */
	private String code;
	private String name;
	private BizObject requestHeader;
	private TXMessageBody requestBody;
	private BizObject requestTail;
	private ByteBuffer requestBuffer;
	private BizObject responseHeader;
	private TXMessageBody responseBody;
	private BizObject responseTail;
	private ByteBuffer responseBuffer;

	public OTITransaction(String txCode, String txName) {
		this.code = txCode;
		this.name = txName;
		// Each transaction owns fresh, empty buffers. The getters hand out these same instances,
		// so bytes written by callers stay with the transaction.
		this.requestBuffer = new ByteBuffer();
		this.responseBuffer = new ByteBuffer();
	}

	/**
	 * The name defaults to the code.
	 */
	public OTITransaction(String txCode) {
		this.code = txCode;
		this.name = txCode;
		this.requestBuffer = new ByteBuffer();
		this.responseBuffer = new ByteBuffer();
	}

	/**
	 * The query text is passed as given to the manager of the header's object class. With no
	 * matching row the header keeps its current values, and JBO errors are rethrown as
	 * TXException.
	 */
	public void initRequestHead(String jboql) throws TXException {
		if (this.requestHeader == null)
			return;
		JBOFactory f = JBOFactory.getFactory();
		try {
			BizObjectManager m = f.getManager(this.requestHeader.getBizObjectClass().getAbsoluteName());
			BizObjectQuery q = m.createQuery(jboql);
			BizObject b = q.getSingleResult();
			if (b != null)
				this.requestHeader.setAttributesValue(b);
		} catch (JBOException e) {
			throw new TXException("Query request header data error!", e);
		}
	}

	public void initRequestBody(String jboql) throws TXException {
		if (this.requestBody == null || this.requestBody.getBizObjectClass() == null)
			return;
		JBOFactory f = JBOFactory.getFactory();
		try {
			BizObjectManager m = f.getManager(this.requestBody.getBizObjectClass().getAbsoluteName());
			BizObjectQuery q = m.createQuery(jboql);
			// A size of zero or less puts no cap on the result count; a size of 10 keeps at most
			// ten objects.
			if (this.requestBody.getMaxSize() > 0)
				q.setMaxResults(this.requestBody.getMaxSize());
			List b = q.getResultList();
			// Old objects are removed before new ones are added, so an empty query result leaves
			// the body empty rather than holding earlier objects.
			this.requestBody.removeAllObjects();
			if (b != null && b.size() > 0)
				this.requestBody.addAllObjects((BizObject[]) b.toArray(new BizObject[0]));
		} catch (JBOException e) {
			throw new TXException("Query request body data error!", e);
		}
	}

	/**
	 * Fills the tail the same way initRequestHead fills the header, keeping current values when no
	 * row matches.
	 */
	public void initRequestTail(String jboql) throws TXException {
		if (this.requestTail == null)
			return;
		JBOFactory f = JBOFactory.getFactory();
		try {
			BizObjectManager m = f.getManager(this.requestTail.getBizObjectClass().getAbsoluteName());
			BizObjectQuery q = m.createQuery(jboql);
			BizObject b = q.getSingleResult();
			if (b != null)
				this.requestTail.setAttributesValue(b);
		} catch (JBOException e) {
			throw new TXException("Query request tail data error!", e);
		}

	}

	/**
	 * @return 返回 name。
	 */
	public final String getName() {
		return name;
	}

	/**
	 * @param txName
	 *            要设置的 name。
	 */
	public final void setName(String txName) {
		this.name = txName;
	}

	/**
	 * @return 返回 requestHeader。
	 */
	public final BizObject getRequestHeader() {
		return requestHeader;
	}

	/**
	 * @param requestHeader
	 *            要设置的 requestHeader。
	 */
	public final void setRequestHeader(BizObject requestHeader) {
		this.requestHeader = requestHeader;
	}

	/**
	 * @return 返回 requestBody。
	 */
	public final TXMessageBody getRequestBody() {
		return requestBody;
	}

	/**
	 * @param requestBody
	 *            要设置的 requestBody。
	 */
	public final void setRequestBody(TXMessageBody requestBody) {
		this.requestBody = requestBody;
	}

	/**
	 * @return 返回 requestTail。
	 */
	public final BizObject getRequestTail() {
		return requestTail;
	}

	/**
	 * @param requestTail
	 *            要设置的 requestTail。
	 */
	public final void setRequestTail(BizObject requestTail) {
		this.requestTail = requestTail;
	}

	/**
	 * @return 返回 responseHeader。
	 */
	public final BizObject getResponseHeader() {
		return responseHeader;
	}

	/**
	 * @param responseHeader
	 *            要设置的 responseHeader。
	 */
	public final void setResponseHeader(BizObject responseHeader) {
		this.responseHeader = responseHeader;
	}

	/**
	 * @return 返回 responseBody。
	 */
	public final TXMessageBody getResponseBody() {
		return responseBody;
	}

	/**
	 * @param responseBody
	 *            要设置的 responseBody。
	 */
	public final void setResponseBody(TXMessageBody responseBody) {
		this.responseBody = responseBody;
	}

	/**
	 * @return 返回 responseTail。
	 */
	public final BizObject getResponseTail() {
		return responseTail;
	}

	/**
	 * @param responseTail
	 *            要设置的 responseTail。
	 */
	public final void setResponseTail(BizObject responseTail) {
		this.responseTail = responseTail;
	}

	/**
	 * @return 返回 code。
	 */
	public final String getCode() {
		return code;
	}

	public final ByteBuffer getRequestBuffer() {
		return requestBuffer;
	}

	public final ByteBuffer getResponseBuffer() {
		return responseBuffer;
	}
}
