/*
 * Stand-in for the bank host that the example's connection talks to (no real host can be had here):
 * a loopback TCP server on a port the system picks. It reads one length-leading request a connection
 * (6 digits counting themselves, then the head TXCODE(6) CUSTID(10) TXDATE(8), then account records)
 * and answers in the same form: the head ERRORCODE(4) ERRORMESSAGE(30), "0000" or, when the customer id
 * is blank, "E001", then the request's records echoed back. Texts are in GBK.
 */
package bankhost;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

public class BankHost implements Runnable {
	private static final int HEAD_LENGTH = 24;

	private ServerSocket server;

	public BankHost() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this, "bank-host");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void close() throws IOException {
		server.close();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				Socket s = server.accept();
				try {
					answer(s);
				} finally {
					s.close();
				}
			} catch (IOException e) {
				// 连接出错或服务关闭，继续等待或结束
			}
		}
	}

	private void answer(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		byte[] leading = new byte[6];
		in.readFully(leading);
		byte[] request = new byte[Integer.parseInt(new String(leading)) - leading.length];
		in.readFully(request);
		boolean blank = new String(request, 6, 10, "GBK").trim().length() == 0;
		String head = blank ? "E001" + pad("CUSTOMER ID IS BLANK") : "0000" + pad("OK");
		byte[] records = Arrays.copyOfRange(request, HEAD_LENGTH, request.length);
		OutputStream out = s.getOutputStream();
		out.write(String.valueOf(1000000 + 6 + 34 + records.length).substring(1).getBytes());
		out.write(head.getBytes("GBK"));
		out.write(records);
		out.flush();
	}

	private static String pad(String s) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < 30)
			sb.append(' ');
		return sb.toString();
	}
}
