/*
 * Stand-in for the ARE platform's service holder (the code maker's runtime, not served anywhere):
 * one <service id="" class=""> of the ARE configuration with its <property name="" value=""/> children.
 */
package com.velvora.are;

import com.velvora.are.lang.ObjectX;
import com.velvora.are.util.xml.Element;

import java.util.Iterator;

public class AREServiceStub {
	private Element definition;
	private AREService service = null;

	AREServiceStub(Element definition) {
		this.definition = definition;
	}

	/** 创建配置的服务类实例，并设置其属性 */
	public void loadService() throws AREException {
		String className = definition.getAttributeValue("class");
		try {
			service = (AREService) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new AREException("Load service " + className + " failed!", e);
		}
		Iterator i = definition.getChildren("property").iterator();
		while (i.hasNext()) {
			Element xProp = (Element) i.next();
			ObjectX.setPropertyX(service, xProp.getAttributeValue("name"), xProp.getAttributeValue("value"), false);
		}
	}

	public void initService() throws AREException {
		if (service == null)
			throw new AREException("Service not loaded: " + definition.getAttributeValue("id"));
		service.init();
	}
}
