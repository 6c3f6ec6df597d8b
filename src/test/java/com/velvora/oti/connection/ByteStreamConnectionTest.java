/*
 * Sends T001 and T002 through the configured "byte" socket connection to a LoopbackServer and
 * compares the exact request bytes and the unpacked reply. The covered cases are fixed-length
 * messages with a six-digit leading length, messages split by separators with end flags, retries
 * on one connection, reopening after a failed connect, and the bitmap packer. Reply texts are GBK
 * bytes, and the status code and message are read from the reply header. The test helpers gbk and
 * leading build the bytes that the server returns and that the assertions expect.
 */
package com.velvora.oti.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.oti.LoopbackServer;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTIManager;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ByteStreamConnectionTest {
	/**
	 * The packer fills TXDATE with the current date, so expected requests use the same yyyyMMdd
	 * text.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
	/**
	 * Two 16-character records (account number plus a 10-character zero-padded amount) followed by
	 * the 4-character tail.
	 */
	private static final String RECORDS = "B000010000001.50B000020000002.50CK99";

	private static byte[] gbk(String s) {
		return s.getBytes(Charset.forName("GBK"));
	}

	/** @return 6位前导长度（含自身）加报文的GBK字节 */
	private static byte[] leading(String message) {
		// The length counts GBK bytes plus the 6 of the prefix itself, so "AB" becomes "000008AB"
		// and each Chinese character adds 2.
		return gbk(String.format("%06d", gbk(message).length + 6) + message);
	}

	@Test
	void exchangesAFixedLengthMessageWithLeadingLength() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    " + RECORDS))) {
			TXResult r = server.execute("byte", tx);
			// The name 张三 is 4 GBK bytes padded to 10, and 10.50 is zero-padded to ten characters
			// as 0000010.50.
			assertArrayEquals(leading("T001张三      " + TODAY + "A000010000010.50A000020000200.00CK01"), server.getRequest(0));
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals("0000", r.getCode());
			assertEquals("交易成功    ", r.getMessage());
		}
		LoopbackServer.assertRecordsAndTailUnpacked(tx);
		OTITransaction values = OTIManager.getTransaction("T002");// 无自身格式的属性用打包器的格式
		values.initRequestHead("ID=1");
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    "))) {
			server.execute("byte", values);
			// With no formats of their own, the values come out in the packer's default number and
			// date layouts.
			assertArrayEquals(leading("000.500000012.5020250101"), server.getRequest(0));
		}
	}

	@Test
	void reportsAFailedReplyAnUndefinedStatusFieldAndAShortReply() throws Exception {
		// A status code other than 0000 gives FAILED, with the code and the padded message taken
		// from the reply header.
		try (LoopbackServer server = new LoopbackServer(request -> leading("E100余额不足    " + RECORDS))) {
			TXResult r = server.execute("byte", LoopbackServer.filledT001());
			assertEquals(TXResult.FAILED, r.getStatus());
			assertEquals("E100", r.getCode());
			assertEquals("余额不足    ", r.getMessage());
		}
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    " + RECORDS))) {
			// A status field naming an attribute the header lacks fails the transaction with this
			// message rather than throwing.
			TXResult r = server.execute("byte", LoopbackServer.filledT001(), "statusField", "header.NOSUCH");
			assertEquals(TXResult.FAILED, r.getStatus());
			assertEquals("statusField define error: header.NOSUCH", r.getMessage());
		}
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    CK99"))) {// 短于定义长度，不解析
			TXResult r = server.execute("byte", LoopbackServer.filledT001());
			assertEquals(TXResult.FAILED, r.getStatus());
			// Because the short reply is not parsed, the status is null and the transaction fails.
			assertEquals("response status is null!", r.getMessage());
		}
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    CK99"))) {// 报文体无记录
			TXResult r = server.execute("byte", LoopbackServer.filledT001(), "statusField", "body.ACCTNO");
			assertEquals(TXResult.FAILED, r.getStatus());
			// The reply has no body record, so a status field in the body cannot be resolved.
			assertEquals("statusField define error: body.ACCTNO", r.getMessage());
		}
	}

	@Test
	void retriesAFailedTransactionWithANewTimeStamp() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		AtomicInteger tries = new AtomicInteger();
		// Two exchanges on one socket read by a six-digit leading length; shutdownOutputAfterWrite
		// false keeps the client's output open for the second request.
		try (LoopbackServer server = new LoopbackServer(6, 2,
				request -> leading((tries.incrementAndGet() == 1 ? "E100余额不足    " : "0000交易成功    ") + RECORDS))) {
			TXResult r = server.execute("byte", tx, "maxRetryTimes", "2", "shutdownOutputAfterWrite", "false");
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals(2, server.getRequestCount());
			for (int i = 0; i < 2; i++)
				assertEquals(TODAY, new String(server.getRequest(i), 20, 8));
		}
		LoopbackServer.assertRecordsAndTailUnpacked(tx);
		OTITransaction shortReply = LoopbackServer.filledT001();// 重试所得应答过短，不留上次应答的记录
		try (LoopbackServer server = new LoopbackServer(6, 2,
				request -> leading(tries.incrementAndGet() == 3 ? "E100余额不足    " + RECORDS : "0000交易成功    CK99"))) {
			server.execute("byte", shortReply, "maxRetryTimes", "2", "shutdownOutputAfterWrite", "false");
		}
		// The retry's short reply clears the records that the failed first reply had unpacked.
		assertEquals(0, shortReply.getResponseBody().size());
	}

	@Test
	void opensAgainAfterAFailedConnect() throws Exception {
		OTIConnection conn = OTIManager.getConnection("byte");
		conn.setProperty("port", LoopbackServer.closedPort());
		// The failed open must leave the connection reusable for the open done in execute.
		assertThrows(TXException.class, conn::open);
		try (LoopbackServer server = new LoopbackServer(request -> leading("0000交易成功    " + RECORDS))) {
			assertEquals(TXResult.SUCCESSFUL, server.execute(conn, LoopbackServer.filledT001()).getStatus());
		}
	}

	@Test
	void exchangesASplitMessageWithEndFlags() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		try (LoopbackServer server = new LoopbackServer(request -> gbk("0000||交易成功完成#B00001||1234.50;B00002||2.50$CK99%"))) {
			// Turning off lengthLeading makes the server read until the client shuts its output,
			// and the packer switches to separators and end flags.
			TXResult r = server.execute("byte", tx, "lengthLeading", "false", "packer.fixLength", "false", "packer.fieldSplit", "||",
					"packer.headerEndFlag", "#", "packer.recordEndFlag", ";", "packer.bodyEndFlag", "$", "packer.tailEndFlag", "%");
			// Fields are joined by ||, records end with ;, and the header, body and tail end with
			// #, $ and %; no padding is applied.
			assertArrayEquals(gbk("T001||张三||" + TODAY + "#A00001||10.50;A00002||200.00$CK01%"), server.getRequest(0));
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals("交易成功完成", r.getMessage());
		}
		assertEquals(1234.5, tx.getResponseBody().getObject(0).getAttribute("AMOUNT").getDouble());
		assertEquals("B00002", tx.getResponseBody().getObject(1).getAttribute("ACCTNO").getString());
		assertEquals("CK99", tx.getResponseTail().getAttribute("CHECKSUM").getString());
	}

	@Test
	void putsTheBitMapAfterTheHeader() throws Exception {
		try (LoopbackServer server = new LoopbackServer(request -> gbk("0000交易成功    " + RECORDS))) {
			assertEquals(TXResult.SUCCESSFUL, server.execute("bitmap", LoopbackServer.filledT001()).getStatus());
			byte[] request = server.getRequest(0);
			byte[] bitMap = new byte[16];
			bitMap[0] = (byte) 0xB0;// 位0、PP2、S3..
			bitMap[1] = 0x40;// 报文尾的PP9
			// The request has no leading length, so the 16 bitmap bytes start after 4+10+8 = 22
			// header bytes, and the records follow them.
			assertArrayEquals(bitMap, Arrays.copyOfRange(request, 22, 38));
			assertEquals("A000010000010.50A000020000200.00CK01", new String(request, 38, request.length - 38));
		}
		OTIConnection conn = OTIManager.getConnection("bitmap");// 同一打包器按每笔交易生成位图
		OTITransaction noRecords = OTIManager.getTransaction("T001");
		noRecords.initRequestHead("ID=1");
		noRecords.initRequestTail("ID=1");
		for (OTITransaction tx : new OTITransaction[] { LoopbackServer.filledT001(), noRecords }) {
			try (LoopbackServer server = new LoopbackServer(request -> gbk("0000交易成功    " + RECORDS))) {
				server.execute(conn, tx);
				byte[] bitMap = new byte[16];
				// With no body records only bit 0 remains in the first byte, so the same packer
				// must not carry over the previous transaction's bitmap.
				bitMap[0] = (byte) (tx == noRecords ? 0x80 : 0xB0);
				bitMap[1] = 0x40;
				assertArrayEquals(bitMap, Arrays.copyOfRange(server.getRequest(0), 22, 38));
			}
		}
		OTITransaction badBitMap = LoopbackServer.filledT001();
		// Replacing the tail with the BadBitMap class must make packing fail with TXException.
		badBitMap.setRequestTail(new BizObject(JBOFactory.getFactory().getClass("jbo.oti.BadBitMap")));
		try (LoopbackServer server = new LoopbackServer(request -> gbk("0000交易成功    " + RECORDS))) {
			assertThrows(TXException.class, () -> server.execute("bitmap", badBitMap));
		}
	}
}
