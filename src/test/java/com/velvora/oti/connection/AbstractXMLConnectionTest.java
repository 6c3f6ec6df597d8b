/*
 * Checks the request text that AbstractXMLConnection builds from a filled T001 transaction. A
 * minimal subclass leaves open, close and properties empty and supplies the fixed text around the
 * body. The test sets the header, body and row node names, then passes the XML declaration and the
 * connection's own header, body and tail parts to buildRequestXMLMsg.
 */
package com.velvora.oti.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.oti.LoopbackServer;
import com.velvora.oti.OTITransaction;

import org.junit.jupiter.api.Test;

class AbstractXMLConnectionTest {
	/** 调用者的XML连接 */
	static class XMLConnection extends AbstractXMLConnection {
		public void open() {
		}

		public void closeConnecion() {
		}

		public void setProperty(String name, String value) {
		}

		/**
		 * beforBody and afterBody wrap the body element, which explains the <data> around <body>
		 * in the expected text.
		 */
		protected String beforBody(OTITransaction txn) {
			return "<data>";
		}

		protected String afterBody(OTITransaction txn) {
			return "</data>";
		}
	}

	@Test
	void buildsTheRequestTextWithLabelsAsNodes() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		// The markup characters check that field values are escaped in the output.
		tx.getRequestHeader().getAttribute("NAME").setValue("张<&>三");
		XMLConnection conn = new XMLConnection();
		conn.setHeaderNode("head");
		conn.setBodyNode("body");
		conn.setRowNode("row");
		String xml = conn.buildRequestXMLMsg(tx, "<?xml version=\"1.0\"?>", conn.getRequestHeader(tx), conn.getRequestBody(tx), conn.getRequestTail(tx));
		// The name field appears under its label 户名 rather than NAME, its value is escaped, the
		// empty TXDATE stays an empty node, and each record becomes one row node.
		assertEquals("<?xml version=\"1.0\"?><head><TXCODE>T001</TXCODE><户名>张&lt;&amp;&gt;三</户名><TXDATE></TXDATE></head>"
				+ "<data><body><row><ACCTNO>A00001</ACCTNO><AMOUNT>10.50</AMOUNT></row><row><ACCTNO>A00002</ACCTNO><AMOUNT>200.00</AMOUNT></row></body></data>", xml);
	}
}
