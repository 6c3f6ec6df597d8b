/*
 * Stand-in for the ARE platform's JBO query (the code maker's runtime, not served anywhere):
 * runs the jboql as the SQL condition on the class's table through JDBC.
 */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class BizObjectQuery {
	private BizObjectClass bizObjectClass;
	private String jboql;
	private int maxResults = 0;

	BizObjectQuery(BizObjectClass bizObjectClass, String jboql) {
		this.bizObjectClass = bizObjectClass;
		this.jboql = jboql;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	/** @return 查询结果，列按名称（不分大小写）放入同名属性 */
	public List getResultList() throws JBOException {
		ArrayList result = new ArrayList();
		String sql = "SELECT * FROM " + bizObjectClass.getTable() + " WHERE " + jboql;
		try {
			Statement st = JBOFactory.getFactory().getConnection().createStatement();
			try {
				st.setMaxRows(maxResults);
				ResultSet rs = st.executeQuery(sql);
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					BizObject bo = new BizObject(bizObjectClass);
					for (int i = 1; i <= md.getColumnCount(); i++) {
						DataElement de = bo.getAttribute(md.getColumnLabel(i));
						if (de != null)
							de.setValue(rs.getObject(i));
					}
					result.add(bo);
				}
			} finally {
				st.close();
			}
		} catch (SQLException e) {
			throw new JBOException("Query failed: " + sql, e);
		}
		return result;
	}

	/** @return 第一条结果，没有时为null */
	public BizObject getSingleResult() throws JBOException {
		List result = getResultList();
		return result.isEmpty() ? null : (BizObject) result.get(0);
	}
}
