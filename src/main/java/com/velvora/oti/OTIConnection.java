/*
 * Contract for a connection that is opened, runs an OTITransaction to a TXResult, reports whether
 * it is closed and takes named settings.
 */
package com.velvora.oti;

/**
 * <p>
 * Description: 外部访问连接接口，主要为外围系统服务
 * </p>
 */
public interface OTIConnection {
	public void open() throws TXException;
	public void close() throws TXException;
	public TXResult executeTransaction(OTITransaction transaction)
			throws TXException;
	public boolean isClosed();
	public void setProperty(String name, String value) throws TXException;
}
