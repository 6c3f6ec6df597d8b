/*
 * Sends T001 through the configured "bank" socket connection to a LoopbackServer and checks the
 * request layout and the unpacked reply in GB18030. The XML form is tried with and without a
 * leading length, and the fixed-length form through messageFormat FIX. Success is judged by
 * succ_flag, with ret_code and ret_explain becoming the result code and message. Other cases are
 * an XML failure, unparsable replies, and a socket read timeout. assertResponse checks the header
 * message and the shared records and tail.
 */
package com.velvora.oti.std;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.oti.LoopbackServer;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;

import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

import org.junit.jupiter.api.Test;

class SocketConnectionTest {
	private static final Charset GB18030 = Charset.forName("GB18030");

	/** @return 应答报文，长于一次读取的1024字节 */
	private static byte[] xmlReply(String succFlag, String retCode, String retExplain, boolean lengthLeading) {
		String xml = "<?xml version=\"1.0\" encoding=\"GB18030\"?><message><msg_head><succ_flag>" + succFlag + "</succ_flag><ret_code>"
				+ retCode + "</ret_code><ret_explain>" + retExplain + "</ret_explain></msg_head>" + " ".repeat(1024) + "<msg_body>"
				+ "<main_data>0000</main_data><main_data>成功</main_data><detail_data rows=\"2\"><row><f>B00001</f><f>1.50</f></row>"
				+ "<row><f>B00002</f><f>2.50</f></row></detail_data><additional_data>CK99</additional_data></msg_body></message>";
		return lengthLeading ? leading(xml) : xml.getBytes(GB18030);
	}

	/** @return 6位前导长度（不含自身）加报文 */
	private static byte[] leading(String message) {
		// Unlike the byte-stream tests, the length here excludes its own six digits: "AB" becomes
		// "000002AB".
		return (String.format("%06d", message.getBytes(GB18030).length) + message).getBytes(GB18030);
	}

	/** @return 按GB18030字节长度右补空格的文本 */
	private static String fixed(String s, int length) {
		// Pads by GB18030 byte count, so "成功" (4 bytes) gets 8 spaces to reach 12.
		StringBuffer sb = new StringBuffer(s);
		while (sb.toString().getBytes(GB18030).length < length)
			sb.append(' ');
		return sb.toString();
	}

	private static void assertResponse(OTITransaction tx) throws Exception {
		assertEquals("成功", tx.getResponseHeader().getAttribute("ERRORMESSAGE").getString().trim());
		LoopbackServer.assertRecordsAndTailUnpacked(tx);
	}

	@Test
	void exchangesAnXmlMessageWithLeadingLength() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		try (LoopbackServer server = new LoopbackServer(request -> xmlReply("00000", "0000", "交易成功", true))) {
			// The version property is written into msg_head, and each field is sent as a named
			// field element.
			TXResult r = server.execute("bank", tx, "lengthLeading", "true", "version", "2.0");
			assertEquals(new String(leading("<?xml version=\"1.0\" encoding=\"GB18030\"?><message><msg_head><version>2.0</version>"
					+ "<termi_mark>ALS6Term</termi_mark><mthd>00000001</mthd><tx_code>T001</tx_code></msg_head><msg_body><main_data>"
					+ "<field name=\"TXCODE\">T001</field><field name=\"NAME\">张三</field><field name=\"TXDATE\"></field></main_data>"
					+ "<detail_data rows=\"2\" ><row><field name=\"ACCTNO\">A00001</field><field name=\"AMOUNT\">10.50</field></row>"
					+ "<row><field name=\"ACCTNO\">A00002</field><field name=\"AMOUNT\">200.00</field></row></detail_data>"
					+ "<additional_data><field name=\"CHECKSUM\">CK01</field></additional_data></msg_body></message>"), GB18030),
					new String(server.getRequest(0), GB18030));
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals("0000", r.getCode());
			assertEquals("交易成功", r.getMessage());
		}
		assertResponse(tx);
	}

	@Test
	void reportsAnXmlReplyThatIsNoSuccess() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		try (LoopbackServer server = new LoopbackServer(request -> xmlReply("00001", "E100", "余额不足", false))) {
			TXResult r = server.execute("bank", tx);
			assertEquals(TXResult.FAILED, r.getStatus());
			assertEquals("E100", r.getCode());
			assertEquals("余额不足", r.getMessage());
		}
		// A failed reply leaves the response body empty.
		assertEquals(0, tx.getResponseBody().size());
		// Text that is not XML, and a head with no ret_code or ret_explain, must both raise
		// TXException.
		String[] replies = { "no xml", "<message><msg_head><succ_flag>00000</succ_flag></msg_head></message>" };
		for (int i = 0; i < replies.length; i++) {
			String reply = replies[i];
			try (LoopbackServer server = new LoopbackServer(request -> reply.getBytes(GB18030))) {
				assertThrows(TXException.class, () -> server.execute("bank", LoopbackServer.filledT001()));
			}
		}
	}

	@Test
	void exchangesAFixedLengthMessage() throws Exception {
		OTITransaction tx = LoopbackServer.filledT001();
		String records = "0000" + fixed("成功", 12) + "B000010000001.50B000020000002.50CK99";
		// Reply layout: 5-character success flag, 10 of code, 60 of explanation, 20 blank, then
		// the body fields.
		try (LoopbackServer server = new LoopbackServer(request -> ("00000" + fixed("0000", 10) + fixed("交易成功", 60) + fixed("", 20) + records).getBytes(GB18030))) {
			TXResult r = server.execute("bank", tx, "messageFormat", "FIX");
			// The leading block is the version padded to 3+10+8+6+40+20 = 87 bytes, followed by
			// the terminal mark, method, 20 blanks and the code padded to 10.
			assertEquals(fixed("1.0", 3 + 10 + 8 + 6 + 10 * 4 + 20) + "ALS6Term00000001" + fixed("", 20) + fixed("T001", 10)
					+ fixed("T001张三", 22) + "A000010000010.50A000020000200.00CK01", new String(server.getRequest(0), GB18030));
			assertEquals(TXResult.SUCCESSFUL, r.getStatus());
			assertEquals("交易成功", r.getMessage());
		}
		assertResponse(tx);
		try (LoopbackServer server = new LoopbackServer(request -> ("00001" + fixed("E100", 10) + fixed("余额不足", 60) + fixed("", 20) + records).getBytes(GB18030))) {
			TXResult r = server.execute("bank", LoopbackServer.filledT001(), "messageFormat", "FIX");
			assertEquals(TXResult.FAILED, r.getStatus());
			assertEquals("E100", r.getCode());
			assertEquals("余额不足", r.getMessage());
		}
	}

	@Test
	void appliesTheSocketPropertiesOfItsConfiguration() throws Exception {
		try (LoopbackServer server = new LoopbackServer(request -> {
			// The reply is delayed well past the 100 ms read timeout set below, so the read times
			// out.
			Thread.sleep(1000);
			return new byte[0];
		})) {
			TXException e = assertThrows(TXException.class, () -> server.execute("bank", LoopbackServer.filledT001(), "socket.soTimeout", "100"));
			// The timeout reaches the caller as the cause of the TXException.
			assertTrue(e.getCause() instanceof SocketTimeoutException);
		}
	}
}
