/*
 * Holds one client socket and its settings for subclasses that carry out a transaction over it.
 * Property names with a "socket." prefix are collected and applied to a new Socket in open(); any
 * other name is passed to ObjectX.setPropertyX with this object as the target. open() creates,
 * configures, optionally binds and connects the socket. executeTransaction then hands the current
 * socket to the subclass's doTransaction, and close() releases it. Before open() succeeds, the
 * socket handed over is null.
 */
package com.velvora.oti.std;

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

/**
 * 提供通用Socket连接支持
 *
 */
public abstract class GenericSocketConnection implements OTIConnection{
	private String host ="127.0.0.1";
	private int port = 6600;
	/**
	 * Comma-separated local ports to try binding, e.g. "7001,7002"; null means no bind is
	 * attempted.
	 */
	private String localPorts;
	private String describe;
	private Properties socketProperties = new Properties();
	/**
	 * Null until open() runs and again after a successful close(); open() will not replace a
	 * socket that is still open.
	 */
	private Socket socket = null;
	protected Log logger = ARE.getLog("com.amarsfot.oti.GenericSocket");
	/**
	 * Subclasses write the request and read the response on the given socket, which is connected
	 * only if open() succeeded.
	 */
	protected abstract TXResult doTransaction( Socket socket,OTITransaction oti)throws TXException;
	public TXResult executeTransaction(OTITransaction oti ) throws TXException{
		return doTransaction(socket,oti);
	}
	/**
	 * A name such as "socket.x" is stored and applied later in open(); any other name goes to
	 * ObjectX.setPropertyX with this connection as the target.
	 */
	public void setProperty(String propName, String propValue){
        if(propName.startsWith("socket.")){
            socketProperties.setProperty(propName, propValue);
        }else{
            ObjectX.setPropertyX(this, propName, propValue, false);
        }
        
    }	
	public void open() throws TXException{
    	// A new socket is built only when none exists or the old one is closed; calling open() on
    	// an open connection throws.
    	if(socket==null||socket.isClosed()){
    		InetSocketAddress server = new InetSocketAddress(this.getHost(),this.getPort());
    		socket = new Socket();
    		String[] pp = socketProperties.keySet().toArray(new String[0]);
    		for(int i = 0; i<pp.length; i++){
    		    // substring(7) strips the "socket." prefix, so "socket.x" is applied to the Socket
    		    // as property "x".
    		    ObjectX.setPropertyX(socket, pp[i].substring(7), socketProperties.getProperty(pp[i]), false);
    		}
    		// Binding has to happen before connect, because a connected socket is already bound.
    		bindLocalPort(socket,getAvalibleLocalPorts());
    		try {
				socket.connect(server);
			} catch (IOException e) {
				logger.debug(e);
				// Closing on failure resets socket to null, so a later open() can start over.
				close();
				throw new TXException("Connect to "+server.getAddress()+" failed!",e);
			}
    	}else{
    		throw new TXException("Socket 已经打开！") ;
    	}
    }
    public void close() throws TXException{
    	if(socket!=null){
			try {
				socket.close();
				// Reached only when close succeeds; after an IOException the field still holds the
				// old socket.
				socket = null;
			} catch (IOException e) {
				logger.debug(e);
				throw new TXException("Close connection failed!",e);
			}
		}
    } 
    /**
     * Tries each port in order on the local host address and stops at the first bind that
     * succeeds. Failures are only logged, so connect still goes ahead, and the system picks a
     * local port if no bind succeeded.
     */
    private void bindLocalPort(Socket so,int[] localPorts){
    	if((localPorts!=null)&&(localPorts.length>0)){
    		InetAddress localAdress = null;
    		try {
				localAdress = InetAddress.getLocalHost();
				for(int i=0;i<localPorts.length;i++){
					InetSocketAddress la = new InetSocketAddress(localAdress,localPorts[i]);
					try{
						socket.bind(la);
						logger.debug("Socket bind to local port "+localPorts[i]+" sucessful!");
						break;
					}catch(IOException e){
						logger.debug("Socket bind to local  port "+localPorts[i]+" failed, try next!");
					}
				}
				
			} catch (UnknownHostException e) {
				logger.debug("Get local host adress failed, socket not bind!");
			}
    		if(!socket.isBound()){
    			logger.debug("Socket  bind  to given ports failed!");
    		}
    	}
    }
    /**
     * Runs Integer.parseInt on each comma-separated entry, so "7001,7002" gives {7001, 7002}; an
     * entry containing spaces or letters throws NumberFormatException.
     */
    private int[] getAvalibleLocalPorts(){
    	String s = this.getLocalPorts();
    	if(s==null){return null;}
    	String[] lp = this.getLocalPorts().split(",");
    	int[] p = new int[lp.length];
    	for(int i = 0;i<lp.length;i++){
    		p[i]= Integer.parseInt(lp[i]);
    	}
    	return p;
    }
    
    
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getLocalPorts() {
		return localPorts;
	}

	public void setLocalPorts(String localPorts) {
		this.localPorts = localPorts;
	}

	public String getDescribe() {
		return describe;
	}

	public void setDescribe(String describe) {
		this.describe = describe;
	}
	/**
	 * True both before open() and after close(), because either leaves socket null.
	 */
	public boolean isClosed(){
		if(socket==null){return true;}
		return socket.isClosed();
	}
}
