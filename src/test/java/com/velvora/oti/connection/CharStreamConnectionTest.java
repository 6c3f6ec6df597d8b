/*
 * Runs T001 and T002 through character-stream socket connections against a LoopbackServer,
 * comparing the request text decoded as GBK and the unpacked reply. The "string" configuration
 * uses a separator packer. connection() builds an unconfigured SocketCharStreamConnection for the
 * Base64 bitmap packer and for an XML packer. ReplyPacker stands in for the caller's XML unpacking
 * and keeps the raw reply for inspection. One test reuses a single connection across reopenings,
 * including one after a failed connect.
 */
package com.velvora.oti.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.jbo.JBOException;
import com.velvora.oti.LoopbackServer;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTIManager;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;
import com.velvora.oti.packer.XMLDocumentPacker;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;

class CharStreamConnectionTest {
	private static final Charset GBK = Charset.forName("GBK");
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());

	/** 调用者的XML打包器：应答中ERRORCODE节点的值放入应答头 */
	static class ReplyPacker extends XMLDocumentPacker {
		/**
		 * The last reply string handed to unpack, kept so the test can compare it.
		 */
		String reply;

		public void unpack(OTITransaction transaction, Object message) {
			reply = (String) message;
			try {
				// The pattern keeps only the text between the ERRORCODE tags, so
				// "<reply><ERRORCODE>0</ERRORCODE></reply>" yields "0"; without the tags the whole
				// reply is stored.
				transaction.getResponseHeader().getAttribute("ERRORCODE").setValue(reply.replaceAll(".*<ERRORCODE>(.*)</ERRORCODE>.*", "$1"));
			} catch (JBOException e) {
				// The override declares no checked exception, so the JBOException is rethrown
				// unchecked.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * No port is set here; LoopbackServer.execute supplies it.
	 */
	private static SocketCharStreamConnection connection() {
		SocketCharStreamConnection conn = new SocketCharStreamConnection();
		conn.setProperty("host", "localhost");
		conn.setProperty("timeout", "5000");
		conn.setProperty("writeStreamEncoding", "GBK");
		conn.setProperty("readStreamEncoding", "GBK");
		return conn;
	}

	@Test
	void exchangesASplitStringMessageInGbk() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		try (LoopbackServer server = new LoopbackServer(request -> "0000|交易成功        B00001|0000001.50;B00002|0000002.50CK99".getBytes(GBK))) {
			TXResult r = server.execute("string", tx);
			// Fields are split by |, the name is padded to 12 GBK bytes, amounts to ten
			// characters, and records are joined by ;.
			assertEquals("T001|张三        |" + TODAY + "A00001|0000010.50;A00002|0000200.00CK01", new String(server.getRequest(0), GBK));
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals("交易成功        ", r.getMessage());
		}
		LoopbackServer.assertRecordsAndTailUnpacked(tx);
		OTITransaction values = OTIManager.getTransaction("T002");// 无自身格式的日期用打包器的格式
		values.initRequestHead("ID=1");
		try (LoopbackServer server = new LoopbackServer(request -> "0000|交易成功        ".getBytes(GBK))) {
			server.execute("string", values);
			// The T002 date uses the packer's own format.
			assertEquals("000.5000|00012.50|20250101", new String(server.getRequest(0), GBK));
		}
	}

	@Test
	void unpacksEachReplyOfAReopenedConnection() throws Exception {
		OTIConnection conn = OTIManager.getConnection("string");
		// The first reply carries one record and the second two, so the assertion on the second
		// shows each reply is unpacked afresh.
		String[] replies = { "0000|交易成功        B00009|0000009.50CK11", "0000|交易成功        B00001|0000001.50;B00002|0000002.50CK99" };
		for (int i = 0; i < replies.length; i++) {
			OTITransaction tx = LoopbackServer.filledT001();
			String reply = replies[i];
			try (LoopbackServer server = new LoopbackServer(request -> reply.getBytes(GBK))) {
				server.execute(conn, tx);
			}
			if (i == 1)
				LoopbackServer.assertRecordsAndTailUnpacked(tx);
		}
		conn.setProperty("port", LoopbackServer.closedPort());
		assertThrows(TXException.class, conn::open);
		// A connection whose open failed can be opened again.
		try (LoopbackServer server = new LoopbackServer(request -> replies[1].getBytes(GBK))) {// 连接失败后可再打开
			assertEquals(TXResult.SUCCESSFUL, server.execute(conn, LoopbackServer.filledT001()).getStatus());
		}
	}

	@Test
	void putsTheBase64BitMapAfterTheHeader() throws Exception {
		try (LoopbackServer server = new LoopbackServer(request -> "0000交易成功        B000010000001.50CK99".getBytes(GBK))) {
			SocketCharStreamConnection conn = connection();
			conn.setProperty("packer", "com.velvora.oti.packer.StringBitMapPacker");
			assertEquals(TXResult.SUCCESSFUL, server.execute(conn, LoopbackServer.filledT001()).getStatus());
			// The 16-byte bitmap is sent as 24 Base64 characters between the header and the
			// records.
			assertEquals("T001张三        " + TODAY + "sEAAAAAAAAAAAAAAAAAAAA==A000010000010.50A000020000200.00CK01",
					new String(server.getRequest(0), GBK));
			OTITransaction values = OTIManager.getTransaction("T002");// 同一打包器按本交易生成位图
			values.initRequestHead("ID=1");
			try (LoopbackServer next = new LoopbackServer(request -> "0000交易成功        ".getBytes(GBK))) {
				next.execute(conn, values);
				// T002 has only a header, so its bitmap is rebuilt for this transaction and comes
				// last.
				assertEquals("000.500000012.5020250101gAAAAAAAAAAAAAAAAAAAAA==", new String(next.getRequest(0), GBK));
			}
		}
	}

	@Test
	void sendsAnXmlMessageAndHandsTheReplyToTheCallersPacker() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		tx.getRequestBody().getObject(0).getAttribute("ACCTNO").setValue("A<&>1");
		// A field set to IGNORE_VALUE is left out of its row, as the second row of the expected
		// request shows.
		tx.getRequestBody().getObject(1).getAttribute("AMOUNT").setValue(XMLDocumentPacker.IGNORE_VALUE);
		String reply = "<reply><ERRORCODE>0</ERRORCODE></reply>";
		try (LoopbackServer server = new LoopbackServer(request -> reply.getBytes(GBK))) {
			SocketCharStreamConnection conn = connection();
			ReplyPacker packer = new ReplyPacker();
			// The packer is set as an object before its node names are set through packer.*
			// properties.
			conn.setPacker(packer);
			conn.setProperty("packer.headerNode", "head");
			conn.setProperty("packer.bodyNode", "body");
			conn.setProperty("packer.rowNode", "row");
			assertEquals(TXResult.SUCCESSFUL, server.execute(conn, tx).getStatus());
			assertEquals(reply, packer.reply);
			String request = new String(server.getRequest(0), GBK);
			// The declaration names gb18030 even though the stream is written in GBK.
			assertTrue(request.startsWith("<?xml version=\"1.0\" encoding=\"gb18030\" ?><head><TXCODE>T001</TXCODE><NAME>张三</NAME><TXDATE>"), request);
			assertTrue(request.endsWith("</head><body><row><ACCTNO>A&lt;&amp;&gt;1</ACCTNO><AMOUNT>10.50</AMOUNT></row>"
					+ "<row><ACCTNO>A00002</ACCTNO></row></body>"), request);
		}
	}
}
