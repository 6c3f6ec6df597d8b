/*
 * Stand-in for the ARE platform's JBO factory (the code maker's runtime, not served anywhere).
 * Reads from the ARE configuration the JBO classes,
 *   <class name="jbo.oti.X" table="T"><attribute name="A" label="" type="string|int|long|double|boolean|date" length="10" format=""/></class>
 * (any further XML attribute of <attribute> is a property of it), and the database,
 *   <dataSource url="jdbc:..." user="" password=""/>
 * whose one connection, opened on first use, serves every query.
 */
package com.velvora.are.jbo;

import com.velvora.are.ARE;
import com.velvora.are.dpx.recordset.Field;
import com.velvora.are.util.xml.Element;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

public class JBOFactory {
	private static final List TYPE_NAMES = Arrays.asList(new String[] { "string", "int", "long", "double", "boolean", "date" });
	private static final int[] TYPE_CODES = { 0, 1, 2, 4, 8, 16 };

	private static JBOFactory factory = null;

	private HashMap classes = new HashMap();
	private Connection connection = null;

	public static synchronized JBOFactory getFactory() {
		if (factory == null)
			factory = new JBOFactory();
		return factory;
	}

	private JBOFactory() {
		Element root = ARE.getConfig();
		if (root == null)
			return;
		List xClasses = root.getChildren("class");
		for (int i = 0; i < xClasses.size(); i++) {
			Element xClass = (Element) xClasses.get(i);
			List xAttrs = xClass.getChildren("attribute");
			Field[] attributes = new Field[xAttrs.size()];
			for (int j = 0; j < attributes.length; j++)
				attributes[j] = createField((Element) xAttrs.get(j));
			String name = xClass.getAttributeValue("name");
			classes.put(name, new BizObjectClass(name, xClass.getAttributeValue("table"), attributes));
		}
	}

	private static Field createField(Element xAttr) {
		Properties properties = new Properties();
		String[] names = xAttr.getAttributeNames();
		for (int i = 0; i < names.length; i++)
			properties.setProperty(names[i], xAttr.getAttributeValue(names[i]));
		String type = xAttr.getAttributeValue("type");
		String length = xAttr.getAttributeValue("length");
		return new Field(xAttr.getAttributeValue("name"), xAttr.getAttributeValue("label"),
				type == null ? 0 : TYPE_CODES[TYPE_NAMES.indexOf(type)], length == null ? 0 : Integer.parseInt(length), properties);
	}

	public BizObjectClass getClass(String name) throws JBOException {
		BizObjectClass c = (BizObjectClass) classes.get(name);
		if (c == null)
			throw new JBOException("No such JBO class: " + name);
		return c;
	}

	public BizObjectManager getManager(String name) throws JBOException {
		return new BizObjectManager(getClass(name));
	}

	synchronized Connection getConnection() throws SQLException {
		if (connection == null) {
			Element xDs = ARE.getConfig().getChild("dataSource");
			connection = DriverManager.getConnection(xDs.getAttributeValue("url"), xDs.getAttributeValue("user"),
					xDs.getAttributeValue("password"));
		}
		return connection;
	}
}
