/*
 * Runs a one-connection socket server on a background thread so that OTI connections can be
 * exercised against it. The constructor binds the loopback port and starts the thread straight
 * away. execute points a connection at getPort, opens it, runs the transaction and closes it,
 * while the thread stores each request for getRequest and getRequestCount. The static helpers
 * build the T001 transaction from the database and check its unpacked reply, which several
 * connection tests share.
 */
package com.velvora.oti;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 测试用回环服务器：在系统分配的端口上接受一个连接，读取请求（到对方关闭输出为止，或按前导长度），
 * 记下请求并写回由请求算出的应答，最后关闭连接。每次等待至多10秒。
 */
public class LoopbackServer implements Closeable {
	/**
	 * Computes the reply bytes for one request; an exception it throws ends the server thread and
	 * closes the socket.
	 */
	public interface Answer {
		byte[] answer(byte[] request) throws Exception;
	}

	private final ServerSocket server;
	private final Thread thread;
	/**
	 * Written on the server thread and read on the test thread, hence a copy-on-write list.
	 */
	private final List<byte[]> requests = new CopyOnWriteArrayList<>();

	public LoopbackServer(Answer answer) throws IOException {
		this(0, 1, answer);
	}

	/**
	 * @param leadingSize 请求前导长度（含自身）的位数，0时读到输入结束
	 * @param exchanges 同一连接上的请求应答次数
	 */
	public LoopbackServer(int leadingSize, int exchanges, Answer answer) throws IOException {
		// Port 0 lets the system pick a free port, and the backlog of 1 is enough because only one
		// connection is accepted.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		thread = new Thread(() -> {
			try (Socket s = server.accept()) {
				s.setSoTimeout(10000);
				InputStream in = s.getInputStream();
				for (int i = 0; i < exchanges; i++) {
					// readAllBytes returns only when the client shuts down its output, so a client
					// that keeps its output open must use a leading length.
					byte[] request = leadingSize == 0 ? in.readAllBytes() : readLeading(in, leadingSize);
					requests.add(request);
					s.getOutputStream().write(answer.answer(request));
				}
			} catch (Exception e) {
				// 客户端看到连接关闭，由测试的断言发现
			}
		});
		thread.start();
	}

	private static byte[] readLeading(InputStream in, int leadingSize) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] leading = in.readNBytes(leadingSize);
		out.write(leading);
		// The leading field counts itself, so a leading of "000042" with leadingSize 6 makes this
		// read 36 more bytes.
		out.write(in.readNBytes(Integer.parseInt(new String(leading)) - leadingSize));
		return out.toByteArray();
	}

	public String getPort() {
		return String.valueOf(server.getLocalPort());
	}

	public byte[] getRequest(int index) {
		return requests.get(index);
	}

	public int getRequestCount() {
		return requests.size();
	}

	/**
	 * 用按配置创建、指向本服务器的连接执行交易，然后关闭连接
	 * @param properties 其后依次为连接的属性名和属性值
	 */
	public TXResult execute(String connection, OTITransaction tx, String... properties) throws TXException {
		return execute(OTIManager.getConnection(connection), tx, properties);
	}

	/** 用给定的连接指向本服务器执行交易，然后关闭连接 */
	public TXResult execute(OTIConnection conn, OTITransaction tx, String... properties) throws TXException {
		conn.setProperty("port", getPort());
		// Arguments are taken as name/value pairs; the port is set first, so a "port" pair given
		// here replaces it.
		for (int i = 0; i < properties.length; i += 2)
			conn.setProperty(properties[i], properties[i + 1]);
		conn.open();
		try {
			return conn.executeTransaction(tx);
		} finally {
			// Closing in finally releases the socket even when executeTransaction throws.
			conn.close();
		}
	}

	/** @return 由库读出的T001交易：请求头ID=1，客户C1的记录（至多2条），请求尾ID=1 */
	public static OTITransaction filledT001() throws TXException {
		OTITransaction tx = OTIManager.getTransaction("T001");
		tx.initRequestHead("ID=1");
		tx.initRequestBody("CUSTID='C1' ORDER BY ACCTNO");
		tx.initRequestTail("ID=1");
		return tx;
	}

	/** 断言应答中的两条记录（第二条为B00002、2.50）和报文尾CK99已解包到交易中 */
	public static void assertRecordsAndTailUnpacked(OTITransaction tx) throws Exception {
		assertEquals(2, tx.getResponseBody().size());
		assertEquals("B00002", tx.getResponseBody().getObject(1).getAttribute("ACCTNO").getString());
		assertEquals(2.5, tx.getResponseBody().getObject(1).getAttribute("AMOUNT").getDouble());
		assertEquals("CK99", tx.getResponseTail().getAttribute("CHECKSUM").getString());
	}

	/** @return 本机上无服务监听的端口 */
	public static String closedPort() throws IOException {
		// The port is bound only long enough to learn its number, so nothing listens on it once
		// this returns.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return String.valueOf(s.getLocalPort());
		}
	}

	public void close() throws IOException {
		// Closing the server socket makes a pending accept throw, which lets the thread end before
		// the join gives up after 10 seconds.
		server.close();
		try {
			thread.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
