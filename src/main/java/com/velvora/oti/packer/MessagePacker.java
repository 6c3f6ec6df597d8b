package com.velvora.oti.packer;

import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;

/**
 * OTI 报文打包解包器定义
 *
 */
public interface  MessagePacker {
	/**
	 * 将OTITransaction对象打包成独立的消息对象实例。返回的对象实例可以为任意类型如：byte[]、String、Document、InputStream等
	 * @param transaction 交易
	 * @return 打包后的消息对象
	 * @throws TXException 如果打包时其他异常则抛出本异常
	 */
	public Object pack(OTITransaction transaction) throws TXException ;
	
	/**
	 * 将独立的应答消息对象实例解包到OTITransaction对象中。
	 * @param transaction 交易结构
	 * @param message 应答报文（Object）
	 * @throws TXException 解包时其他异常则抛出本异常
	 */
	public void unpack(OTITransaction transaction,Object message)throws TXException;
}
