/*
 * Supplies BaseManager with transaction and connection descriptions read from one XML
 * configuration file located through FileTool.findFile. Each describe method locates and parses
 * the file on its own, so one initManager parses it twice. The file must hold both a connections
 * element and a transactions element under its root. Each connection child becomes a
 * ConnectionDescribe with a required name and class and optional extra properties. Each
 * transaction child becomes a TransactionDescribe with a required code, optional object class
 * names and request and response size limits.
 */
package com.velvora.oti.manager;

import com.velvora.are.ARE;
import com.velvora.are.io.FileTool;
import com.velvora.are.util.xml.Document;
import com.velvora.are.util.xml.Element;
import com.velvora.oti.TXException;
import com.velvora.oti.util.ConnectionDescribe;
import com.velvora.oti.util.TransactionDescribe;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * 基于XML的交易定义管理器<br>
 * configFile = 交易配置文件的存放路径
 */
public class XMLBaseManager extends BaseManager {

	/** 交易配置文件的存放路径 */
	private String configFile;

	/**
	 * 取得交易配置文件的存放路径
	 * 
	 * @return 交易配置文件的存放路径
	 */
	final public String getConfigFile() {
		return configFile;
	}

	/**
	 * 设置交易配置文件的存放路径
	 * 
	 * @param configFile
	 *            交易配置文件的存放路径
	 */
	final public void setConfigFile(String configFile) {
		this.configFile = configFile;
	}

	/**
	 * 取得连接的运行期定义，此方法由XML配置文件中取得实际的连接定义
	 * 
	 * @return 连接运行定义
	 * @exception TXException
	 *                获取连接的运行期定义错误
	 */
	protected ConnectionDescribe[] getConnectionDescribe() throws TXException {
		String file = getConfigFile();
		// A path that findFile cannot resolve stops initialization with a TXException, and any
		// parse failure is rewrapped keeping only its message.
		File f = FileTool.findFile(file);
		if (f == null)
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: ConnectionDescribe File '" + file + "' not exists");

		Document doc;
		try {
			doc = new Document(f);
		} catch (Exception e) {
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: new XDocument error--" + e.getMessage());
		}

		// Only the first connections element under the root is read, and without one the whole
		// configuration is rejected even if transactions are defined.
		Element xC = doc.getRootElement().getChild("connections");
		if (xC == null)
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: configfile file format error--no connections defined");

		ConnectionDescribe[] conDescribes = null;

		List xCons = xC.getChildren("connection");
		// The array is sized to the number of connection children, and m advances once per child,
		// so every slot is filled. Zero children give an empty array, not null.
		conDescribes = new ConnectionDescribe[xCons.size()];
		Iterator i = xCons.iterator();
		for (int m = 0; i.hasNext();) {
			Element xConnection = (Element) i.next();
			ConnectionDescribe conDes = new ConnectionDescribe();
			String name = xConnection.getAttributeValue("name");
			// A missing or empty name aborts the entire read rather than skipping the entry,
			// because the name is the lookup key in BaseManager.
			if (name == null || name.equals("")) {
				ARE.getLog().debug("com.velvora.oti.manager.XMLBaseManager: connection  name is null or empty!");
				throw new TXException("com.velvora.oti.manager.XMLBaseManager: connection  name is null or empty!");

			}
			conDes.setName(name);

			// className must be a non-empty attribute because BaseManager later loads it by
			// reflection.
			String className = xConnection.getAttributeValue("className");
			if (className == null || className.equals("")) {
				ARE.getLog().debug("com.velvora.oti.manager.XMLBaseManager: connection  '" + name + "'  classname  is null or empty!");
				throw new TXException("com.velvora.oti.manager.XMLBaseManager: connetion '" + name + "'  classname is null or empty!");
			}
			conDes.setClassName(className);

			// Properties are optional. Each property child adds its name and value attributes as
			// read, with no check for missing attributes.
			Element xProperties = xConnection.getChild("extendProperties");
			if (xProperties != null) {
				Iterator itr = xProperties.getChildren("property").iterator();
				while (itr.hasNext()) {
					Element xProp = (Element) itr.next();
					conDes.setProperty(xProp.getAttributeValue("name"), xProp.getAttributeValue("value"));
				}
			}
			conDescribes[m] = conDes;
			m++;
		}
		return conDescribes;
	}

	/**
	 * 取得交易的运行期定义，此方法由XML配置文件中取得实际的交易定义
	 * 
	 * @return 交易运行定义
	 * @exception TXException
	 *                获取交易的运行期定义错误
	 */
	protected TransactionDescribe[] getTransactionDescribe() throws TXException {
		String file = getConfigFile();
		File f = FileTool.findFile(file);
		if (f == null)
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: ConnectionDescribe File '" + file + "' not exists");

		Document doc;
		try {
			doc = new Document(f);
		} catch (Exception e) {
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: new XDocument error--" + e.getMessage());
		}

		// The transactions element follows the same lookup rules as connections, and the file is
		// read and parsed again for it.
		Element xT = doc.getRootElement().getChild("transactions");
		if (xT == null)
			throw new TXException("com.velvora.oti.manager.XMLBaseManager: configfile file format error--no transactions defined");

		TransactionDescribe[] traDescribes = null;

		List xTras = xT.getChildren("transaction");
		traDescribes = new TransactionDescribe[xTras.size()];
		Iterator i = xTras.iterator();
		for (int m = 0; i.hasNext();) {
			Element xTransaction = (Element) i.next();
			TransactionDescribe traDes = new TransactionDescribe();
			String code = xTransaction.getAttributeValue("code");
			// code is the only required attribute, since BaseManager keys transactions by it.
			if (code == null || code.equals("")) {
				ARE.getLog().error("com.velvora.oti.manager.XMLBaseManager: transction  code is null or empty!");
				throw new TXException("com.velvora.oti.manager.XMLBaseManager: transction  code is null or empty!");
			}
			traDes.setCode(code);

			String name = xTransaction.getAttributeValue("name");
			// Each optional attribute is set only when present and non-empty. An empty string and
			// an absent attribute both leave the description's value as created.
			if (name != null && !name.equals("")) {
				traDes.setName(name);
			}

			String requestHeader = xTransaction.getAttributeValue("requestHeaderObject");
			if (requestHeader != null && !requestHeader.equals("")) {
				traDes.setRequestHeaderObject(requestHeader);
			}

			String requestBody = xTransaction.getAttributeValue("requestBodyObject");
			if (requestBody != null && !requestBody.equals("")) {
				traDes.setRequestBodyObject(requestBody);
			}

			String requestTail = xTransaction.getAttributeValue("requestTailObject");
			if (requestTail != null && !requestTail.equals("")) {
				traDes.setRequestTailObject(requestTail);
			}

			String requestMaxSize = xTransaction.getAttributeValue("requestMaxSize");
			// An absent or empty requestMaxSize becomes 1, and a value such as 10 is stored as 10.
			// An unparsable one like ten is only logged and leaves the size as the new
			// TransactionDescribe holds it.
			if (requestMaxSize != null && !requestMaxSize.equals("")) {
				try {
					traDes.setRequestMaxSize(Integer.parseInt(requestMaxSize));
				} catch (NumberFormatException e) {
					ARE.getLog().debug("Invalid requestMaxSize of transaction " + traDes.getCode() + e);
				}
			} else {
				traDes.setRequestMaxSize(1);
			}

			String responseHeader = xTransaction.getAttributeValue("responseHeaderObject");
			if (responseHeader != null && !responseHeader.equals("")) {
				traDes.setResponseHeaderObject(responseHeader);
			}

			String responseBody = xTransaction.getAttributeValue("responseBodyObject");
			if (responseBody != null && !responseBody.equals("")) {
				traDes.setResponseBodyObject(responseBody);
			}

			String responseTail = xTransaction.getAttributeValue("responseTailObject");
			if (responseTail != null && !responseTail.equals("")) {
				traDes.setResponseTailObject(responseTail);
			}

			String responseMaxSize = xTransaction.getAttributeValue("responseMaxSize");
			// responseMaxSize gets the same defaulting: a missing value gives 1, and an unparsable
			// one is logged and skipped.
			if (responseMaxSize != null && !responseMaxSize.equals("")) {
				try {
					traDes.setResponseMaxSize(Integer.parseInt(responseMaxSize));
				} catch (NumberFormatException e) {
					ARE.getLog().debug("Invalid responseMaxSize of transaction " + traDes.getName() + e);
				}
			} else {
				traDes.setResponseMaxSize(1);
			}
			// m counts only completed entries, so a thrown error leaves no partly filled array
			// visible to callers.
			traDescribes[m] = traDes;
			m++;
		}

		return traDescribes;
	}
}
