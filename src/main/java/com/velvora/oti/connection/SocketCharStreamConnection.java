/*
 * Character-stream TCP client that follows the same open, bind and connect sequence as the byte
 * variant, but wraps the socket streams in an InputStreamReader and an OutputStreamWriter.
 * Optional charset names pick the encoding, and a null or unsupported name falls back to the
 * platform default. write sends a whole string, flushes it and by default half-closes the output.
 * read then gathers characters until end of stream, so one request and reply fits one connection.
 * openConnection must succeed before read, write or closeConnection, since all three use the
 * stream and socket fields it sets.
 */
package com.velvora.oti.connection;

import com.velvora.oti.TXException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * 实现CharStreamConnection接口的Socket连接类
 * <br>本机作为客户端方式，采用Reader和Writer方式访问
 */
public class SocketCharStreamConnection extends CharStreamConnection {
	// Socket服务器主机地址
	private String host = "127.0.0.1";

	// 服务器端口号
	private int port = 80;

	// 本机可用端口列表,多个端口之间用逗号','分隔
	private String localPorts;
	
	// 写入流编码格式
	private String writeStreamEncoding = null;

	// 读入流编码格式
	private String readStreamEncoding = null;

	// 向服务器写入数据后，是否关闭输出流
	private boolean shutdownOutputAfterWrite = true;

	// Socket对象
	private Socket socket = null;

	/**
	 * Decodes with readStreamEncoding when it is set and supported, otherwise with the platform
	 * default; null until openConnection succeeds.
	 */
	protected Reader in = null;

	protected Writer out = null;

	/**
	 * 目标主机IP
	 * @return
	 */
	public final String getHost() {
		return host;
	}

	/**
	 * 目标主机IP
	 * @param host
	 */
	public final void setHost(String host) {
		this.host = host;
	}

	/**
	 * 目标端口
	 * @return
	 */
	public final int getPort() {
		return port;
	}

	/**
	 * 目标端口
	 * @param port
	 */
	public final void setPort(int port) {
		this.port = port;
	}

	/**
	 * 本机可用端口列表,多个端口之间用逗号','分隔
	 * @return
	 */
	public final String getLocalPorts() {
		return localPorts;
	}

	/**
	 * 本机可用端口列表,多个端口之间用逗号','分隔
	 * @param localPorts
	 */
	public final void setLocalPorts(String localPorts) {
		this.localPorts = localPorts;
	}

	/**
	 * 获得写入流编码格式
	 * @return
	 */
	public final String getWriteStreamEncoding() {
		return writeStreamEncoding;
	}

	/**
	 * 设置写入流编码格式
	 * @param writeStreamEncoding
	 */
	public final void setWriteStreamEncoding(String writeStreamEncoding) {
		this.writeStreamEncoding = writeStreamEncoding;
	}

	/**
	 * 获得读入流编码格式
	 * @return
	 */
	public final String getReadStreamEncoding() {
		return readStreamEncoding;
	}

	/**
	 * 设置读入流编码格式
	 * @param readStreamEncoding
	 */
	public final void setReadStreamEncoding(String readStreamEncoding) {
		this.readStreamEncoding = readStreamEncoding;
	}

	/**
	 * 是否在写完数据后shutdown输出流，默认为true
	 * @return
	 */
	public final boolean isShutdownOutputAfterWrite() {
		return shutdownOutputAfterWrite;
	}

	/**
	 * 是否在写完数据后shutdown输出流
	 * @param shutdownOutputAfterWrite
	 */
	public final void setShutdownOutputAfterWrite(
			boolean shutdownOutputAfterWrite) {
		this.shutdownOutputAfterWrite = shutdownOutputAfterWrite;
	}

	/**
	 * Gathers at most 1024 characters per read into the buffer until read returns -1, so it
	 * returns only once the server closes or shuts down its output; a timeout from SO_TIMEOUT
	 * raises an IOException that becomes a TXException, and the characters read so far are lost.
	 */
	protected String read() throws TXException {
		int count = -1;
		char[] buffer = new char[1024];
		StringBuffer sb = new StringBuffer();
		try {
			while ((count = in.read(buffer)) >= 0) {
				sb.append(buffer, 0, count);
			}
		} catch (IOException e) {
			logger.debug(e);
			throw new TXException("Socket读取错误",e);
		}
		return sb.toString();
	}

	protected void write(String str) throws TXException {
		try {
			// OutputStreamWriter buffers characters, so the flush is what sends them to the socket
			// before any shutdown.
			out.write(str);
			out.flush();
			// With the default true, the server sees end of stream after the request while this
			// side can still read the reply, but nothing more can be written on this socket.
			if(isShutdownOutputAfterWrite())
				socket.shutdownOutput();
		} catch (IOException e) {
			logger.debug(e);
			throw new TXException("Socket写入错误",e);
		}
	}

	protected void closeConnection() throws TXException {
		try{
			// Flushing the writer first makes sure encoded characters still held in its buffer are
			// sent before the socket closes.
			out.flush();
			socket.close();
		}
		catch(IOException e){
			logger.debug(e);
			throw new TXException("Close connection failed!",e);
		}		
	}

	protected void openConnection() throws TXException {
		if (socket != null && (!socket.isClosed())) {
			throw new TXException("Socket 已经打开！");
		}
		InetSocketAddress server = new InetSocketAddress(getHost(), getPort());
		socket = new Socket();		
		try {
			// Sets SO_TIMEOUT in milliseconds from getTimeout(), which limits how long read() can
			// block; 0 means no limit, and a failure here is only logged as a warning.
			socket.setSoTimeout(getTimeout());
		} catch (SocketException e) {
			logger.warn("set timeout failed",e);
		}
		
		int[] lp = this.getAvalibleLocalPorts();
		if(lp != null && lp.length>0){
			InetAddress localAdress = null ;
			try {
				localAdress = InetAddress.getLocalHost();
			} catch (UnknownHostException e) {
				// An unresolvable local host aborts the open with a TXException, before any
				// connect is attempted.
				throw new TXException("Socket 已经打开！",e);
			}
			for(int i=0;i<lp.length;i++){
				InetSocketAddress la=new InetSocketAddress(localAdress,lp[i]);
				try{
					socket.bind(la);				
					logger.debug("Socket bind to local " + lp[i]);
					break;
				}
				catch(IOException e){
					logger.debug("Socket bind to local " + lp[i] + "failed, try next!");
				}
			}				
			// If every listed port is taken, only a debug line is logged and connect picks a local
			// port itself.
			if(!socket.isBound()){
				logger.debug("Socket manual bind  failed, try auto bind model");				
			}			
		}
		
		try {
			socket.connect(server);
			// An unsupported read encoding is logged and replaced by the platform default, so a
			// bad charset name does not fail the open.
			if (getReadStreamEncoding() != null) {
				try {
					in = new InputStreamReader(socket.getInputStream(),
							getReadStreamEncoding());
				} catch (UnsupportedEncodingException ex) {
					logger.debug(ex);
					in = new InputStreamReader(socket.getInputStream());
				}
			} else
				in = new InputStreamReader(socket.getInputStream());

			// The write encoding follows the same fallback, so the two directions can use
			// different charsets.
			if (getWriteStreamEncoding() != null) {
				try {
					out = new OutputStreamWriter(socket.getOutputStream(), getWriteStreamEncoding());
				} catch (UnsupportedEncodingException ex) {
					logger.debug(ex);
					out = new OutputStreamWriter(socket.getOutputStream());
				}
			} else
				out = new OutputStreamWriter(socket.getOutputStream());
		} catch (IOException e) {
			logger.debug(e);
			// On any IOException while connecting or wrapping streams the socket is closed, close
			// errors are only logged, and the original cause is thrown wrapped.
			try {
				socket.close();
			} catch (IOException ex) {
				logger.debug(ex);
			}
			throw new TXException("Connect to " + server.getAddress() + " failed!", e);
		}
	}

	/**
	 * 获得以","为分隔符的本地可用端口号数组
	 * @return
	 */
	private int[] getAvalibleLocalPorts(){
		// Example: "8001,8002" gives {8001, 8002}; spaces or empty entries make Integer.parseInt
		// throw NumberFormatException out of openConnection.
		String s=getLocalPorts();
		if(s==null)
			return null;
		String[] lp=getLocalPorts().split(",");
		int[] p=new int[lp.length];
		for(int i=0;i<lp.length;i++)
			p[i]=Integer.parseInt(lp[i]);
		return p;
	}	
}
