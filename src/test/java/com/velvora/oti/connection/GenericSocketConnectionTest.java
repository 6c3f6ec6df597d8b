/*
 * Checks that GenericSocketConnection opens its socket with the socket.* properties, hands it to
 * doTransaction, and closes it. SocketReader reports the socket's read timeout and TCP_NODELAY as
 * the result code and message. A failed open against a closed port comes first, to show that the
 * same object can then open against the live server.
 */
package com.velvora.oti.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velvora.oti.LoopbackServer;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;

import java.net.Socket;
import java.net.SocketException;

import org.junit.jupiter.api.Test;

class GenericSocketConnectionTest {
	/** 调用者的交易：返回所得Socket的超时和TCP_NODELAY */
	static class SocketReader extends GenericSocketConnection {
		/**
		 * Receives the socket that open created; the transaction is ignored, which is why the test
		 * can pass null.
		 */
		protected TXResult doTransaction(Socket socket, OTITransaction trans) throws TXException {
			try {
				return TXResult.getSuccessfulResult(String.valueOf(socket.getSoTimeout()), String.valueOf(socket.getTcpNoDelay()));
			} catch (SocketException e) {
				throw new TXException(e);
			}
		}
	}

	@Test
	void opensWithTheSocketPropertiesAndCloses() throws Exception {
		try (LoopbackServer server = new LoopbackServer(request -> new byte[0])) {
			SocketReader conn = new SocketReader();
			conn.setProperty("host", "localhost");
			conn.setProperty("port", LoopbackServer.closedPort());
			assertThrows(TXException.class, conn::open);// 连接失败后可再打开
			conn.setProperty("port", server.getPort());
			// Each socket.* property is applied to the socket when it is opened, so they must be
			// set before open.
			conn.setProperty("socket.soTimeout", "1234");
			conn.setProperty("socket.tcpNoDelay", "true");
			conn.open();
			TXResult r = conn.executeTransaction(null);
			conn.close();
			assertEquals("1234", r.getCode());
			assertEquals("true", r.getMessage());
			// close leaves the connection reporting itself closed.
			assertTrue(conn.isClosed());
		}
	}
}
