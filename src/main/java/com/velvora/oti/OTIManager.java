/*
 * Abstract base for the platform service registered as "OTI", which hands out transactions and
 * connections by name. init runs the subclass's initManager and only then stores this instance in
 * a static field, so a failed start leaves no manager published. getManager loads and starts the
 * service through its service stub on first use. The static getTransaction and getConnection go
 * through getManager and throw TXException when no manager is available.
 */
package com.velvora.oti;

import com.velvora.are.ARE;
import com.velvora.are.AREException;
import com.velvora.are.AREService;
import com.velvora.are.AREServiceStub;

import java.util.Properties;

/**
 * <p>
 * Description: 外部访问连接管理者
 * </p>
 */

public abstract class OTIManager implements AREService {
	
	protected OTIManager() {
	}

	/**
	 * Shared by all callers; set only by init after initManager succeeds.
	 */
	protected static OTIManager manager = null;
	
	protected static String managerClass = null;
	
	public static final String serviceId = "OTI"; 
	
	public abstract OTITransaction getTransactionInstance(String txCode)
			throws TXException;

	public abstract OTIConnection getConnectionInstance(String connName)
			throws TXException;

	public abstract String[] getTransactionList() throws TXException;

	public abstract String[] getConnectionList() throws TXException;

	public abstract String getDefaultBizObjectPackage();

	protected abstract void initManager() throws TXException;

	protected abstract void shutdownManager();
	
	/**
	 * Any exception from initManager is logged at debug level and rethrown as AREException,
	 * leaving manager and managerClass unchanged.
	 */
	public final void init() throws AREException {
		try{
			this.initManager();
			manager = this;
			managerClass = this.getClass().getName();
		}catch(Exception ex){
			ARE.getLog().debug(ex);
			throw new AREException("Init OTI manager failed!",ex);
		}
	}

	public final void shutdown() {
		this.shutdownManager();
	}
	
	public String getServiceClass() {
		return managerClass;
	}

	public String getServiceId() {
		return serviceId;
	}
	
	/**
	 * Errors from loading or starting the service are logged, not thrown, so this can return null,
	 * as it also does when no stub is registered.
	 */
	public static OTIManager getManager() {
		if(manager == null){
			AREServiceStub oti = ARE.getServiceStub(serviceId);
			if(oti != null){
				try{
					oti.loadService();
					oti.initService();
				}catch(AREException ex){
					ARE.getLog().error(ex);
				}
			}
		}
		return manager;
	}
	
	public static OTITransaction getTransaction(String txCode)
		throws TXException{
		if(getManager() == null) throw new TXException("OTI服务未启动！");
		return getManager().getTransactionInstance(txCode);
	}

	public static OTIConnection getConnection(String connName)
		throws TXException{
		if(getManager() == null) throw new TXException("OTI服务未启动！");
		return getManager().getConnectionInstance(connName);
	}

	public Properties getProperties() {
		return null;
	}

	public void setProperties(Properties properties) {
	}

	public void setProperties(String properties) {
	}
}
