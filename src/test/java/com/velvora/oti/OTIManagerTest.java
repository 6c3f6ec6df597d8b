/*
 * Checks that the OTI manager builds its transactions and connections from the XML configuration.
 * getManager starts the service and exposes the configured names. getTransaction and getConnection
 * create new objects of the configured classes, with the properties set, and throw TXException for
 * an unknown name. A separate test feeds XMLBaseManager faulty files in a temporary directory and
 * checks that init fails. The database-backed fill of T001 is checked through
 * LoopbackServer.filledT001.
 */
package com.velvora.oti;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.are.AREException;
import com.velvora.oti.connection.SocketByteStreamConnection;
import com.velvora.oti.manager.XMLBaseManager;
import com.velvora.oti.packer.ByteArrayBitMapPacker;
import com.velvora.oti.packer.ByteArrayPacker;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OTIManagerTest {
	@Test
	void startsTheServiceFromItsConfiguration() throws Exception {
		OTIManager manager = OTIManager.getManager();
		// The arrays are compared in order, so a change in the order the manager returns names
		// breaks these assertions.
		assertArrayEquals(new String[] { "T001", "T002", "WS01" }, manager.getTransactionList());
		assertArrayEquals(new String[] { "bank", "bitmap", "byte", "string" }, manager.getConnectionList());
	}

	@Test
	void refusesAMissingFileAConnectionWithoutClassAndATransactionWithoutCode(@TempDir Path dir) throws Exception {
		// A null entry writes no file, so the first case checks the missing-file path; the other
		// two omit the connection class and the transaction code.
		String[] configs = { null,
				"<oti><connections><connection name='c'/></connections><transactions/></oti>",
				"<oti><connections/><transactions><transaction name='t'/></transactions></oti>" };
		String[] reasons = { "not exists", "classname", "code" };
		for (int i = 0; i < configs.length; i++) {
			File f = dir.resolve("oti" + i + ".xml").toFile();
			if (configs[i] != null)
				Files.writeString(f.toPath(), configs[i]);
			XMLBaseManager manager = new XMLBaseManager();
			manager.setConfigFile(f.getPath());
			// init wraps the underlying error in an AREException, and the reason is looked for in
			// the cause's message, matched to configs by index.
			AREException e = assertThrows(AREException.class, manager::init);
			assertTrue(e.getCause().getMessage().contains(reasons[i]), e.getCause().getMessage());
		}
	}

	@Test
	void createsATransactionOfTheConfiguredClasses() throws Exception {
		OTITransaction tx = OTIManager.getTransaction("T001");
		assertEquals("测试交易", tx.getName());
		assertEquals("jbo.oti.TestHeader", tx.getRequestHeader().getBizObjectClass().getAbsoluteName());
		assertEquals("jbo.oti.TestRecord", tx.getRequestBody().getBizObjectClass().getAbsoluteName());
		// The request body may hold at most two records.
		assertEquals(2, tx.getRequestBody().getMaxSize());
		assertEquals("jbo.oti.TestTail", tx.getRequestTail().getBizObjectClass().getAbsoluteName());
		assertEquals("jbo.oti.TestResult", tx.getResponseHeader().getBizObjectClass().getAbsoluteName());
		// A newly created transaction starts with an empty response body.
		assertEquals(0, tx.getResponseBody().size());
		assertThrows(TXException.class, () -> OTIManager.getTransaction("NONE"));
	}

	@Test
	void fillsTheRequestFromTheDatabase() throws Exception {
		// The head, body and tail are filled from the database by the filters that filledT001
		// uses.
		OTITransaction tx = LoopbackServer.filledT001();
		assertEquals("张三", tx.getRequestHeader().getAttribute("NAME").getString());
		TXMessageBody body = tx.getRequestBody();
		assertEquals(2, body.size());// requestMaxSize
		assertEquals("A00002", body.getObject(1).getAttribute("ACCTNO").getString());
		// The amount of the second record is read back as a double, so 200 and 200.00 compare
		// equal.
		assertEquals(200.0, body.getObject(1).getAttribute("AMOUNT").getDouble());
		assertEquals("CK01", tx.getRequestTail().getAttribute("CHECKSUM").getString());
	}

	@Test
	void createsAConfiguredConnectionWithItsPacker() throws Exception {
		// Each property of the "byte" connection, including the packer, comes from its
		// configuration entry.
		SocketByteStreamConnection conn = (SocketByteStreamConnection) OTIManager.getConnection("byte");
		assertEquals("localhost", conn.getHost());
		assertEquals(5000, conn.getTimeout());
		assertTrue(conn.isLengthLeading());
		ByteArrayPacker packer = (ByteArrayPacker) conn.getPacker();
		// The encoding reaches the packer whichever side of the packer setting it is configured
		// on.
		assertEquals("GBK", packer.getSendEncoding());// 在packer之前设置
		assertEquals("GBK", packer.getReturnEncoding());// 在packer之后设置
		// The bitmap connection's packer takes the same send encoding.
		conn = (SocketByteStreamConnection) OTIManager.getConnection("bitmap");
		assertEquals("GBK", ((ByteArrayBitMapPacker) conn.getPacker()).getSendEncoding());
		assertThrows(TXException.class, () -> OTIManager.getConnection("none"));
	}
}
