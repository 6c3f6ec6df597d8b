/*
 * Abstract TCP client connection that opens one socket to a configured host and port and hands it
 * to the subclass's doTransaction for every transaction. setProperty splits configuration two
 * ways: keys starting with "socket." are kept apart and applied to each new Socket in open() with
 * the prefix removed, while other keys go to ObjectX against this object. open() must run before
 * executeTransaction, because the socket field stays null until then. close() nulls the field so a
 * later open() can build a fresh socket.
 */
package com.velvora.oti.connection;

import com.velvora.are.ARE;
import com.velvora.are.lang.ObjectX;
import com.velvora.are.log.Log;
import com.velvora.oti.OTIConnection;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXResult;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Properties;

public abstract class GenericSocketConnection implements OTIConnection{
	private String host="127.0.0.1";
	private int port=6600;
	private String localPorts;
	private String describe;
	private Properties socketProperties=new Properties();
	private Socket socket=null;
	protected Log logger=ARE.getLog("com.amarsfot.oti.GenericSocket");	
	
	/**
	 * 执行交易
	 * @param socket
	 * @param trans
	 * @return 添加返回状态信息
	 * @throws TXException
	 */
	protected abstract TXResult doTransaction(Socket socket,OTITransaction trans) throws TXException;

	/**
	 * Passes the shared socket field as it stands, so before open() or after close() the subclass
	 * receives null.
	 */
	public TXResult executeTransaction(OTITransaction trans) throws TXException{
		return doTransaction(socket,trans);
	}
	
	/**
	 * Example: "socket.tcpNoDelay" is stored and later applied to the Socket as "tcpNoDelay",
	 * while "host" goes straight to ObjectX for this object.
	 */
	public void setProperty(String propName,String propValue){
		if(propName.startsWith("socket."))
			socketProperties.setProperty(propName, propValue);
		else
			ObjectX.setPropertyX(this, propName, propValue, false);
	}

	/**
	 * 打开连接
	 * @throws TXException
	 */
	public void open() throws TXException{
		// Only a live socket blocks reopening; a null or closed one is replaced by a new Socket.
		if (socket!=null && (!socket.isClosed())){
			throw new TXException("Socket 已经打开！");
		}
		InetSocketAddress server=new InetSocketAddress(getHost(), getPort());
		socket=new Socket();
		//设置Socket属性
		String[] pp=socketProperties.keySet().toArray(new String[0]);
		for(int i=0;i<pp.length;i++){
			// substring(7) removes the seven characters of "socket.", so each stored key reaches
			// the Socket under its bare name.
			ObjectX.setPropertyX(socket, pp[i].substring(7), socketProperties.getProperty(pp[i]),false);
		}
		//根据本地IP和端口绑定
		bindLocalPort(socket,getAvalibleLocalPorts());

		try {
			socket.connect(server);
		} catch (IOException e) {
			logger.debug(e);
			// Closing here also nulls the field, so isClosed() reports true and open() can be
			// retried.
			close();
			throw new TXException("Connect to " + server.getAddress() + " failed!",e);
		}
	}

	/**
	 * 关闭连接
	 * @throws TXException
	 */
	public void close() throws TXException{
		if (socket!=null){
			try{
				socket.close();
				// The field is cleared only after a successful close; if close throws, the old
				// socket stays in place.
				socket=null;
				}
			catch(IOException e){
				logger.debug(e);
				throw new TXException("Close connection failed!",e);
			}
		}
	}


	/**
	 * 绑定端口
	 * @param boundSocket
	 * @param localPorts
	 */
	private void bindLocalPort(Socket boundSocket,int[] localPorts){
		// A null or empty port list leaves the socket unbound until connect.
		if(localPorts!=null && localPorts.length>0){
			InetAddress localAdress = null ;
			try {
				localAdress = InetAddress.getLocalHost();
				// Ports are tried in list order, and the first one that binds ends the loop; a
				// busy port is only logged before the next is tried.
				for(int i=0;i<localPorts.length;i++){
					InetSocketAddress la=new InetSocketAddress(localAdress,localPorts[i]);
					try{
						socket.bind(la);				
						logger.debug("Socket bind to local port " + localPorts[i] + " sucessful!");
						break;
					}
					catch(IOException e){
						logger.debug("Socket bind to local  port " + localPorts[i] + " failed, try next!");
					}
				}				
			} catch (UnknownHostException e) {
				logger.debug("Get local host adress failed, socket not bind!");
			}
			
			// Failing on every port is not fatal; connect still runs and picks a local port
			// itself.
			if(! socket.isBound()){
				logger.debug("Socket  bind  to given ports failed!");				
			}			
		}		
	}


	/**
	 * 获得以","为分隔符的本地可用端口号数组
	 * @return
	 */
	private int[] getAvalibleLocalPorts(){
		String s=getLocalPorts();
		if(s==null)
			return null;
		// Example: "7001,7002" yields {7001, 7002}, but " 7002" with a space or an empty entry
		// makes Integer.parseInt throw NumberFormatException, which open() does not catch.
		String[] lp=getLocalPorts().split(",");
		int[] p=new int[lp.length];
		for(int i=0;i<lp.length;i++)
			p[i]=Integer.parseInt(lp[i]);
		return p;
	}
	
	/**
	 * 目标主机IP
	 * @return
	 */
	public String getHost() {
		return host;
	}

	/**
	 * 目标主机IP
	 * @param host
	 */
	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * 目标端口
	 * @return
	 */
	public int getPort() {
		return port;
	}

	/**
	 * 目标端口
	 * @param port
	 */
	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 本机可用端口列表,多个端口之间用逗号','分隔
	 * @return
	 */
	public String getLocalPorts() {
		return localPorts;
	}

	/**
	 * 本机可用端口列表,多个端口之间用逗号','分隔
	 * @param localPorts
	 */
	public void setLocalPorts(String localPorts) {
		this.localPorts = localPorts;
	}

	/**
	 * 连接描述
	 * @return
	 */
	public String getDescribe() {
		return describe;
	}

	/**
	 * 连接描述
	 * @param describe
	 */
	public void setDescribe(String describe) {
		this.describe = describe;
	}
	
	/**
	 * A connection that was never opened, or was closed through close(), counts as closed because
	 * the field is null.
	 */
	public boolean isClosed(){
		if (socket==null)
			return true;
		else
			return socket.isClosed();
	}

}
