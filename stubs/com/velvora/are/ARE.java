/*
 * Stand-in for the ARE platform's entry class (the code maker's runtime, not served anywhere),
 * written from how OTI calls it: logs and the services named in one XML configuration file,
 * given by the system property "are.config".
 */
package com.velvora.are;

import com.velvora.are.log.Log;
import com.velvora.are.util.xml.Document;
import com.velvora.are.util.xml.Element;

import java.io.File;
import java.util.Iterator;

public class ARE {
	private static Element config = null;

	public static Log getLog() {
		return getLog("com.velvora.are");
	}

	public static Log getLog(String name) {
		return new Log(name);
	}

	/**
	 * @return 配置文件中id对应的服务，没有时返回null
	 */
	public static AREServiceStub getServiceStub(String id) {
		Element root = getConfig();
		if (root == null)
			return null;
		Iterator i = root.getChildren("service").iterator();
		while (i.hasNext()) {
			Element xService = (Element) i.next();
			if (id.equals(xService.getAttributeValue("id")))
				return new AREServiceStub(xService);
		}
		return null;
	}

	/**
	 * @return 系统属性are.config指定的配置文件的根节点，没有配置时返回null
	 */
	public static synchronized Element getConfig() {
		String file = System.getProperty("are.config");
		if (config == null && file != null) {
			try {
				config = new Document(new File(file)).getRootElement();
			} catch (AREException e) {
				getLog().error(e);
			}
		}
		return config;
	}
}
