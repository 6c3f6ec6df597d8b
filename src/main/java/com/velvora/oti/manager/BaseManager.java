/*
 * Builds transaction and connection objects from descriptions that a subclass supplies.
 * initManager takes both description arrays from the abstract getters and indexes them in sorted
 * maps, transactions by code and connections by name. Later lookups read only these maps, so
 * initManager must run before getTransactionInstance or getConnectionInstance. Each instance
 * request builds a fresh object from the stored description: a transaction gets new business
 * objects for its header and tail and message bodies for its body slots, and a connection is
 * created reflectively and given the description's properties.
 */
package com.velvora.oti.manager;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.StringX;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTIManager;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.util.ConnectionDescribe;
import com.velvora.oti.util.TransactionDescribe;

import java.util.SortedMap;
import java.util.TreeMap;

/**
 * 交易管理器，配置文件中定义了连接和交易的定义
 * (get/set)DefaultBizObjectPackage - 默认的业务对象包
 */
public abstract class BaseManager extends OTIManager {

	/** 此管理器可以提供的交易实例 */
	private SortedMap txTemplets;

	/** 此管理器提供的交易连接实例 */
	private SortedMap coTemplets;

	/** 默认的Biz Object包 */
	private String defaultBizObjectPackage="jbo.oti";

	/**
	 * 取得交易的运行期定义，此方法由系统管理表或配置文件中取得实际的交易定义
	 * 
	 * @return 交易运行定义
	 */
	protected abstract TransactionDescribe[] getTransactionDescribe() throws TXException;

	/**
	 * 取得连接的运行期定义，此方法由系统管理表或配置文件中取得实际的连接定义
	 * 
	 * @return 连接运行定义
	 */
	protected abstract ConnectionDescribe[] getConnectionDescribe() throws TXException;

	/**
	 * 初始化交易管理器，系统启动时调用
	 * 
	 * @exception TXException
	 *                初始化过程发生错误
	 */
	protected void initManager() throws TXException {
		// The transaction map is filled before the connection map, so if getTransactionDescribe
		// throws, the connection map keeps its previous contents.
		TransactionDescribe[] txDesc = getTransactionDescribe();
		if (txTemplets == null)
			txTemplets = new TreeMap();
		// Clearing makes a repeated initManager drop codes that are no longer described instead of
		// keeping stale entries.
		txTemplets.clear();
		if (txDesc != null) {
			// A null array leaves the map empty, and two descriptions with the same code collapse
			// to one because TreeMap.put keeps the later one.
			for (int i = 0; i < txDesc.length; i++)
				txTemplets.put(txDesc[i].getCode(), txDesc[i]);
		}

		ConnectionDescribe[] coDesc = getConnectionDescribe();
		if (coTemplets == null)
			coTemplets = new TreeMap();
		coTemplets.clear();
		if (coDesc != null) {
			// Connections are keyed by name with the same rules: a null array gives an empty map,
			// and a later duplicate name replaces the earlier one.
			for (int i = 0; i < coDesc.length; i++)
				coTemplets.put(coDesc[i].getName(), coDesc[i]);
		}
	}

	/**
	 * 根据交易定义创建交易的实例
	 * 
	 * @param desc
	 *            交易定义
	 * @return 交易实例
	 */
	private OTITransaction createTransaction(TransactionDescribe desc) throws TXException {
		String boDesc = null;
		// Each call builds a new transaction, so requests never share header, tail or body
		// objects. Each of the six slots below is filled only when the description names a class,
		// and a null name leaves that slot unset.
		OTITransaction tx = new OTITransaction(desc.getCode(), desc.getName());
		BizObject b = null;
		BizObjectManager m = null;

		boDesc = desc.getRequestHeaderObject();
		if (boDesc != null) {
			try {
				// The manager for the resolved class supplies an empty business object, and any
				// JBOException aborts the whole build with a TXException naming the failing slot.
				m = JBOFactory.getFactory().getManager(getRealBizObjectClass(boDesc));
				b = m.newObject();
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set request header error!", e);
			}
			tx.setRequestHeader(b);
		}

		boDesc = desc.getRequestTailObject();
		if (boDesc != null) {
			try {
				m = JBOFactory.getFactory().getManager(getRealBizObjectClass(boDesc));
				b = m.newObject();
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set request tail error!", e);
			}
			tx.setRequestTail(b);
		}

		boDesc = desc.getRequestBodyObject();
		if (boDesc != null) {
			TXMessageBody mb = null;
			try {
				// A body is a TXMessageBody built from the class the factory resolves and the
				// description's request maximum size, not a single object from newObject.
				mb = new TXMessageBody(JBOFactory.getFactory().getClass(getRealBizObjectClass(boDesc)), desc
						.getRequestMaxSize());
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set request body error!", e);
			}
			tx.setRequestBody(mb);
		}

		boDesc = desc.getResponseHeaderObject();
		if (boDesc != null) {
			try {
				m = JBOFactory.getFactory().getManager(getRealBizObjectClass(boDesc));
				b = m.newObject();
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set response header error!", e);
			}
			tx.setResponseHeader(b);
		}

		boDesc = desc.getResponseTailObject();
		if (boDesc != null) {
			try {
				m = JBOFactory.getFactory().getManager(getRealBizObjectClass(boDesc));
				b = m.newObject();
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set response tail error!", e);
			}
			tx.setResponseTail(b);
		}

		boDesc = desc.getResponseBodyObject();
		if (boDesc != null) {
			TXMessageBody mb = null;
			try {
				// Built like the request body, but with the response maximum size.
				mb = new TXMessageBody(JBOFactory.getFactory().getClass(getRealBizObjectClass(boDesc)), desc
						.getResponseMaxSize());
			} catch (JBOException e) {
				ARE.getLog().debug(e);
				throw new TXException("Set response body error!", e);
			}
			tx.setResponseBody(mb);
		}

		return tx;
	}

	/**
	 * 类名不含包名时，加上默认的业务对象包
	 * 
	 * @param clazz
	 *            业务对象类名
	 * @return 完整的业务对象类名
	 */
	private String getRealBizObjectClass(String clazz) {
		String rc = clazz;
		String dp = this.getDefaultBizObjectPackage();
		// A name with no dot counts as unqualified. With the default package jbo.oti, Header
		// becomes jbo.oti.Header, while a.b.Header passes through unchanged, as does any name when
		// the default package is empty per StringX.isEmpty.
		if (rc.indexOf('.') < 0 && !StringX.isEmpty(dp)) {
			rc = dp + '.' + rc;
		}
		return rc;
	}

	/**
	 * 根据连接描述创建连接实例
	 * 
	 * @param desc
	 *            连接描述
	 * @return 连接实例
	 * @exception TXException
	 *                交易接口异常
	 */
	private OTIConnection createConnection(ConnectionDescribe desc) throws TXException {
		OTIConnection conn = null;
		String connClass = desc.getClassName();
		// Without a class name there is nothing to instantiate, so the error carries the
		// connection name instead.
		if (connClass == null) {
			throw new TXException("创建连接出错，没有连接类！" + desc.getName());
		}
		try {
			// Reflection needs an accessible no-argument constructor, and its failures or a
			// missing class are each wrapped in a TXException with the connection name. Every
			// property name the description lists is then copied onto the new connection with its
			// value.
			conn = (OTIConnection) Class.forName(connClass).newInstance();
			String[] prop = desc.getProperties();
			for (int i = 0; i < prop.length; i++) {
				conn.setProperty(prop[i], desc.getProperty(prop[i]));
			}
		} catch (InstantiationException e) {
			ARE.getLog().debug(e);
			throw new TXException("创建连接出错：" + desc.getName(), e);
		} catch (IllegalAccessException e) {
			ARE.getLog().debug(e);
			throw new TXException("创建连接出错：" + desc.getName(), e);
		} catch (ClassNotFoundException e) {
			ARE.getLog().debug(e);
			throw new TXException("创建连接出错：" + desc.getName(), e);
		}
		return conn;
	}

	/**
	 * 取得交易管理器能够提供的交易代码
	 * 
	 * @return 交易代码
	 * @exception TXException
	 *                交易接口异常
	 */
	public String[] getTransactionList() throws TXException {
		// Before initManager has filled the map this returns an empty array; otherwise the codes
		// come out in the map's sorted key order.
		if (txTemplets == null)
			return new String[0];
		return (String[]) (txTemplets.keySet().toArray(new String[0]));
	}

	/**
	 * 取得交易管理器支持的链接名称
	 * 
	 * @return 链接名称
	 * @exception TXException
	 *                交易接口异常
	 */
	public String[] getConnectionList() throws TXException {
		// Same as getTransactionList: an empty array before initialization, otherwise names in
		// sorted order.
		if (coTemplets == null)
			return new String[0];
		return (String[]) (coTemplets.keySet().toArray(new String[0]));
	}

	/**
	 * 取得连接名字描述的连接的实例，每个实例都是基于同一连接模板创建，仅做一次调用使用
	 * 
	 * @param connName
	 *            连接名称
	 * @return 连接实例
	 * @exception TXException
	 *                创建连接实例时出现异常
	 */
	public OTIConnection getConnectionInstance(String connName) throws TXException {
		// Reads the map built by initManager, which must have run first because the map is used
		// without a null check. An unknown name is reported as a TXException rather than returned
		// as null.
		ConnectionDescribe desc = (ConnectionDescribe) coTemplets.get(connName);
		if (desc == null)
			throw new TXException("没有连接，连接名字：" + connName);

		return createConnection(desc);
	}

	/**
	 * @return Returns the defaultBizObjectPackage.
	 */
	public String getDefaultBizObjectPackage() {
		return defaultBizObjectPackage;
	}

	/**
	 * @param defaultBizObjectPackage
	 *            The defaultBizObjectPackage to set.
	 */
	public void setDefaultBizObjectPackage(String defaultBizObjectPackage) {
		// Takes effect on later getTransactionInstance calls, because short class names are
		// resolved each time a transaction is built, not during initManager.
		this.defaultBizObjectPackage = defaultBizObjectPackage;
	}

	/**
	 * 根据交易代码取得相应的交易实例
	 * 
	 * @param txCode
	 *            交易代码
	 * @return 交易实例
	 * @exception TXException
	 *                没有交易代码或内部错误
	 */
	public OTITransaction getTransactionInstance(String txCode) throws TXException {
		// Same lookup rule as getConnectionInstance: initManager must have run, and an unknown
		// code raises a TXException.
		TransactionDescribe desc = (TransactionDescribe) txTemplets.get(txCode);
		if (desc == null)
			throw new TXException("没有这个交易，交易代码：" + txCode);

		return createTransaction(desc);
	}

	/**
	 * 取消初始化
	 */
	protected void shutdownManager() {
	}

	/**
	 * 取得系统服务的描述
	 * 
	 * @return 描述信息
	 */
	public String getServiceDescribe() {
		return "实时交易接口服务";
	}

	/**
	 * 取得服务提供商
	 * 
	 * @return 服务提供商
	 */
	public String getServiceProvider() {
		return "Example Software Co., Ltd";
	}

	/**
	 * 取得服务版本
	 * 
	 * @return 服务版本
	 */
	public String getServiceVersion() {
		return "1.0";
	}
}
