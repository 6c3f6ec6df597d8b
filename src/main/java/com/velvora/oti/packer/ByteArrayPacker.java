/*
 * Packs a transaction's request header, body records and tail into one byte array, and splits a
 * byte-array reply back into the response header, body records and tail. Packing formats each
 * attribute through DataElementFormatter in the send encoding, puts the field separator between
 * fields and adds each configured end flag after its section. Unpacking clears four instance
 * fields, then calls the three getResponse* methods; the first call has parseResponseMessage cut
 * the whole message by end flags or fixed lengths. bytesToBizObject then decodes each piece in the
 * return encoding into attribute values.
 */
package com.velvora.oti.packer;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.lang.DataElement;
import com.velvora.oti.ByteBuffer;
import com.velvora.oti.OTITransaction;
import com.velvora.oti.TXException;
import com.velvora.oti.TXMessageBody;
import com.velvora.oti.util.DataElementFormatter;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * 字节数组方式报文打包解包类，实现了报文打包解包的大部分公用代码，只留部分接口给具体实现类实现。
 *
 */
public class  ByteArrayPacker extends  FlatMessagePacker implements  PackedAsByteArray{

	/**
	 * 发送时使用的字符串编码
	 */
	private String sendEncoding = null;
	/**
	 * 返回报文使用的字符串编码
	 */
	private String returnEncoding = null;

	/**
	 * 获得发送时使用的字符串编码。
	 * @return sendEncoding The sendEncoding to get.
	 */
	public final String getSendEncoding() {
		return sendEncoding;
	}

	/**
	 * 设置发送时使用字符串编码。
	 * @param sendEncoding The sendEncoding to set.
	 */
	public final void setSendEncoding(String sendEncoding) {
		// A null encoding makes getBytesFromString use the platform default charset.
		this.sendEncoding = sendEncoding;
	}

	/**
	 * 获得返回报文使用字符串编码。
	 * @return returnEncoding The returnEncoding to get.
	 */
	public final String getReturnEncoding() {
		return returnEncoding;
	}

	/**
	 * 设置返回报文字符串编码。
	 * @param returnEncoding The returnEncoding to set.
	 */
	public final void setReturnStreamEncoding(String returnEncoding) {
		this.returnEncoding = returnEncoding;
	}
	/**
	 * 将一个字符串按照指定编码转换成字节数组
	 * @param value 被转换的字符串
	 * @return
	 */
	protected byte[] getSendBytes(String value){
		// Null in gives null out, so pack can test a flag that is not configured against null.
		if (value==null) return null;
		return getBytesFromString(value, getSendEncoding());
	}
	/**
	 * 将一个字符串按照收到反馈时约定字符编码转换成字节数组
	 * @param value 被转换的字符串
	 * @return
	 */
	protected byte[] getReturnBytes(String value){
		if (value==null) return null;
		return getBytesFromString(value, getReturnEncoding());
	}
	/**
	 * 将一个BizObject打包成byte[]
	 * @param bo BizObject实例，可能是RequestHeader或RequestBody中的一个对象，也可能是RequestTail
	 * @return 该BizObject对应的字节数组
	 */
	protected byte[] bizObjectToBytes(BizObject bo)throws TXException{
		// A null object yields null, and pack then leaves that section out, including its end
		// flag.
		if(bo==null) return null;
		ByteBuffer bb = new ByteBuffer();
		DataElement[] attr = bo.getAttributes();
		DataElementFormatter def= new DataElementFormatter();
		//设置发送信息使用的编码
		def.setByteEncoding(getSendEncoding());
		// The separator goes only between fields, so three fields a, b and c with "|" give
		// "a|b|c".
		byte[] fieldSplit = getSendBytes(getFieldSplit());
		for (int i=0;i<attr.length;i++){
			// The defaults are restored for every field because the switch below writes a field's
			// own format into the shared formatter; without this, that format would carry over to
			// later fields.
			def.setDateFormat(getDateFormat());
			def.setDoubleFormat(getDoubleFormat());
			def.setIntFormat(getIntFormat());
			def.setLongFormat(getLongFormat());

			String tempFormat = attr[i].getProperty("format");
			if(tempFormat!=null){
				//按字段类型使用字段自身定义的格式
				switch(attr[i].getType()){
					case 1:
						def.setIntFormat(tempFormat);
						break;
					case 2:
						def.setLongFormat(tempFormat);
						break;
					case 4:
						def.setDoubleFormat(tempFormat);
						break;
					case 16:
						def.setDateFormat(tempFormat);
						break;
					default:
						break;
				}
			}
			byte[] ab = def.formatb(attr[i],isFixLength());
			// When the formatter returns null, the field is filled with spaces up to its declared
			// length, so a length of 5 gives five spaces in the send encoding.
			if(ab==null){
				StringBuffer sb = new StringBuffer();
				while(sb.length()<attr[i].getLength()){
					sb.append(" ");
				}							
				ab =  getBytesFromString(sb.toString(), getSendEncoding());
			}
			
			bb.append(ab);
			if(fieldSplit!=null && i<attr.length-1) bb.append(fieldSplit);
		}
		return bb.toByteArray();
	}

	protected byte[] getRequestHeader(OTITransaction transaction)throws TXException{
		BizObject bo = transaction.getRequestHeader();
		return bizObjectToBytes(bo);
	}

	protected byte[][] getRequestBody(OTITransaction transaction)throws TXException{
		TXMessageBody body = transaction.getRequestBody();
		// A null or empty body returns null, so pack writes neither records nor the body end flag.
		if (body==null || body.size()<1) return null;
		byte[][] byteBody = new byte[body.size()][];
		for (int i=0;i<body.size();i++){
			BizObject bo = body.getObject(i);
			byteBody[i] = bizObjectToBytes(bo);
		}
		return byteBody;
	}

	protected byte[] getRequestTail(OTITransaction transaction)throws TXException{
		BizObject bo = transaction.getRequestTail();
		return bizObjectToBytes(bo);
	}
	/**
	 * @see com.velvora.oti.packer.MessagePacker#pack(com.velvora.oti.OTITransaction)
	 */
	public Object pack(OTITransaction transaction) throws TXException {
		ByteBuffer bb = new ByteBuffer();
		// All three parts are built before anything is appended, so a subclass override of a
		// getter runs before assembly starts.
		byte[] reqHeader = getRequestHeader(transaction);
		byte[][] reqBody = getRequestBody(transaction);
		byte[] reqTail = getRequestTail(transaction);
		if (reqHeader !=null){
			bb.append(reqHeader);
			if (getHeaderEndFlag()!=null) bb.append(getSendBytes(getHeaderEndFlag()));
		}
		if (reqBody!=null){
			byte[] re = getSendBytes(getRecordEndFlag());
			for (int i=0;i<reqBody.length;i++){
				if (reqBody[i]==null) continue;
				bb.append(reqBody[i]);
				// The record end flag goes between records but not after the last one, and the
				// body end flag closes the body.
				if (re!=null && i<reqBody.length-1) bb.append(re);
			}
			if (getBodyEndFlag()!=null) bb.append(getSendBytes(getBodyEndFlag()));
		}
		if(reqTail!=null){
			bb.append(reqTail);
			if (getTailEndFlag()!=null) bb.append(getSendBytes(getTailEndFlag()));
		}
		if (getMessageEndFlag()!=null) bb.append(getSendBytes(getMessageEndFlag()));
		// This hook gets the full buffer before it is copied out, so a subclass can fill in
		// lengths or check codes; by default it does nothing.
		resetRequestMessage(bb);
		return bb.toByteArray();
	}
	/**
	 * 为适应有些报文中需要填入整个报文的长度、包头、效验码等，提供了一个打包后对报文进行处理的方法，子类实现该接口可以完
	 * 成对请求报文的再处理。
	 * 
	 */
	protected void resetRequestMessage(ByteBuffer bb){
	}

	/**
	 * These buffers hold the pieces of the current reply between the three getResponse* calls of
	 * one unpack; resMessageParsed makes only the first call do the cutting.
	 */
	private byte[] resHeaderBuffer = null;
	private byte[][] resBodyBuffer = null;
	private byte[] resTailBuffer = null;
	private boolean resMessageParsed = false;
	/**
	 * The early returns below leave all buffers null and resMessageParsed false, so each later
	 * getResponse* call runs the checks again.
	 */
	private void parseResponseMessage(byte[] resMessage,OTITransaction transaction) throws TXException{
		if (resMessageParsed) return;
		if (resMessage ==null || "".equals(getReturnString(resMessage))){
			logger.error("反馈报文为空或长度为0");
			return;
		}
		//计算报文长度
		int headLengthTemp=0;
		int bodyLengthTemp = 0;
		int tailLengthTemp = 0;
		if (transaction.getResponseHeader()!=null) headLengthTemp = getBizObjectLength(transaction.getResponseHeader().getBizObjectClass());
		if (transaction.getResponseBody()!=null){
			bodyLengthTemp = getBizObjectLength(transaction.getResponseBody().getBizObjectClass());
			// The old records are cleared here, before the length check, so unpack's createObject
			// calls start from an empty body.
			transaction.getResponseBody().removeAllObjects();//清除原有的报文对象记录
		}
		if (transaction.getResponseTail()!=null) tailLengthTemp = getBizObjectLength(transaction.getResponseTail().getBizObjectClass());
		// The minimum counts one body record only, and separators through the override of
		// getBizObjectLength. For example, a 10-byte header, a 20-byte record and a 5-byte tail
		// need at least 35 bytes.
		int  lengthTemp = headLengthTemp + bodyLengthTemp + tailLengthTemp;//不包括特殊拼接字符的报文长度

		if (resMessage.length < lengthTemp){
			logger.error("反馈报文字节长度："+resMessage.length+" 小于"+transaction.getCode()+"报文定义的长度"+lengthTemp+" 程序不与解析") ;
			return;
		}
		// Cursor that moves past each section and its end flag.
		int startIndex=0;
		if (transaction.getResponseHeader()!=null){
			byte[] hef = getReturnBytes(getHeaderEndFlag());
			// When a header end flag is set but not found, the header stays null and the cursor
			// stays at 0. When the message is not fixed length and has no flag, the header is left
			// null.
			if (hef!=null){
				int headerEndIndex = searchSubbytes(resMessage,startIndex,hef);
				if (headerEndIndex>=0){
					resHeaderBuffer=new byte[headerEndIndex-startIndex];
					System.arraycopy(resMessage,startIndex,resHeaderBuffer,0,resHeaderBuffer.length);
					startIndex=headerEndIndex+hef.length;
				}
			}
			else if (isFixLength()){
				int headerLength =getBizObjectLength(transaction.getResponseHeader().getBizObjectClass()); 
				resHeaderBuffer=new byte[headerLength];
				System.arraycopy(resMessage,startIndex,resHeaderBuffer,0,resHeaderBuffer.length);
				startIndex += headerLength;
			}
		}
		TXMessageBody resBodyObject = transaction.getResponseBody();
		if (resBodyObject!=null){
			byte[] bef = getReturnBytes(getBodyEndFlag());
			byte[] body=null;
			// Case order: up to the body end flag; else the rest of the message when there is no
			// tail; else, for fixed length, count back from the end. For example, a 100-byte
			// message with a 5-byte tail, a 1-byte tail flag and no message flag gives a body
			// ending at 94.
			if(bef!=null){
				int bodyEndIndex = searchSubbytes(resMessage,startIndex,bef);
				if (bodyEndIndex>=0){
					body=new byte[bodyEndIndex-startIndex];
					System.arraycopy(resMessage,startIndex,body,0,body.length);
					startIndex=bodyEndIndex+bef.length;
				}
			}
			else if (transaction.getResponseTail()==null){
				body = new byte[resMessage.length-startIndex];
				System.arraycopy(resMessage,startIndex,body,0,body.length);
			}else{//没有定义报文体结束标识，并且有报文尾的情况
				//1：定长：从后往前减-->报文尾长度：包括标识长度，可能会出错
				if(isFixLength()){
					int tailLength =getBizObjectLength(transaction.getResponseTail().getBizObjectClass());
					tailLength+= getTailEndFlag()==null?0:getReturnBytes(getTailEndFlag()).length;
					tailLength+=getMessageEndFlag()==null?0:getReturnBytes(getMessageEndFlag()).length;
					int bodyEndIndex = resMessage.length - tailLength; 
					body=new byte[bodyEndIndex-startIndex];
					System.arraycopy(resMessage,startIndex,body,0,body.length);
					startIndex =  bodyEndIndex ;
				}else{//2：非定长：从头开始拔-->包头、包体，丢弃包尾。
					
					// The cursor does not move here.
					body = new byte[resMessage.length-startIndex];
					System.arraycopy(resMessage,startIndex,body,0,body.length);
					logger.warn("无法确定反馈数据中报文体结束位置，从"+startIndex+"到结束全部当作报文体！");
				}
			}			
			// Records are kept as {offset, length} pairs and copied out below.
			if (body!=null){
				byte[] ref = getReturnBytes(getRecordEndFlag());
				ArrayList recPositions = new ArrayList();
				if (ref!=null){
					int x=0;
					// Bytes after the last flag become a final record, but a body that ends
					// exactly on a flag adds no empty record. For example, "AB;CD" with ";" gives
					// {0,2} and {3,2}.
					while(x<body.length){
						int p = searchSubbytes(body,x,ref);
						if (p>=0){
							recPositions.add(new int[]{x,p-x});
							x=p+ref.length;
						}
						else{
							if (x<body.length) recPositions.add(new int[]{x,body.length-x});
							break;
						}
					}
				}
				else if(isFixLength()){
					int rl = getBizObjectLength(resBodyObject.getBizObjectClass());
					// The last chunk takes whatever remains, so a 50-byte body with 20-byte
					// records gives {0,20}, {20,20} and {40,10}.
					for (int i=0;i<body.length;i+=rl){
						if (i+rl<body.length)
							recPositions.add(new int[]{i,rl});
						else
							recPositions.add(new int[]{i,body.length-i});
					}
				}
				else{ //返回报文中没有记录结束标识且为非定长，直接放入bodyBuffer中
					// With no record flag and no fixed length, the whole body becomes a single
					// record.
					resBodyBuffer=new byte[1][];
					resBodyBuffer[0] = new byte[body.length];
					System.arraycopy(body,0,resBodyBuffer[0],0,body.length);
				}
				if(recPositions.size()>0){
					resBodyBuffer = new byte[recPositions.size()][];
					for (int i=0;i<recPositions.size();i++){
						int[] rec = (int[])recPositions.get(i);
						byte[] b = new byte[rec[1]];
						System.arraycopy(body,rec[0],b,0,b.length);
						resBodyBuffer[i]=b;
					}
				}
			}
		}

		if (transaction.getResponseTail()!=null){
			byte[] tf = getReturnBytes(getTailEndFlag());
			// The tail is cut from the cursor, up to its end flag or by its fixed length;
			// otherwise it stays null.
			if (tf!=null){
				int tailEndIndex = searchSubbytes(resMessage,startIndex,tf);
				if (tailEndIndex>=0){
					resTailBuffer = new byte[tailEndIndex-startIndex];
					System.arraycopy(resMessage,startIndex,resTailBuffer,0,resTailBuffer.length);
					startIndex=tailEndIndex+tf.length;
				}
			}
			else if (isFixLength()){
				int tailLength =getBizObjectLength(transaction.getResponseTail().getBizObjectClass());
				resTailBuffer = new byte[tailLength];
				System.arraycopy(resMessage,startIndex,resTailBuffer,0,resTailBuffer.length);
				startIndex=tailLength;
			}
		}
		// Set only after a full parse, so later getters reuse the buffers.
		resMessageParsed = true;
	}
	
	/**
	* searchSubbytes	在一个数组中寻找一个子数组，返回其所在位置，参数startIndex为起始位置
	 */
	protected int searchSubbytes(byte[] source,int startIndex,byte[] subbytes){
		int index = -1;
		// The bound keeps source[startIndex+i] inside the array. The result is the first match at
		// or after startIndex, or -1; for example, "ab|cd" searched for "|" from 0 gives 2.
		for (;startIndex < source.length-subbytes.length+1;startIndex++){
			boolean eq=true;
			for (int i=0;i<subbytes.length;i++){
				if (source[startIndex+i]!=subbytes[i]) {eq = false; break;}
			}
			if (!eq) continue;
			index = startIndex;
			break;
		}
		return index;
	}
	protected int getBizObjectLength(BizObjectClass bc){
		int l = super.getBizObjectLength(bc);
		//加上字段之间分隔字符所占的长度
		if(getFieldSplit()!=null){
			// n attributes have n-1 separators, measured in the return encoding; for example, four
			// fields totalling 30 bytes with "|" give 33.
			l=l+getReturnBytes(getFieldSplit()).length*(bc.getAttributeNumber()-1);
		}
		return l;
	}

	protected byte[] getResponseHeader(byte[] resMessage, OTITransaction transaction) throws TXException {

		// Each getter may come first; the parse runs once per unpack because of resMessageParsed.
		parseResponseMessage(resMessage,transaction);
		return resHeaderBuffer;
	}

	protected byte[][] getResponseBody(byte[] resMessage, OTITransaction transaction) throws TXException {
		parseResponseMessage(resMessage,transaction);
		return resBodyBuffer;
	}

	protected byte[] getResponseTail(byte[] resMessage, OTITransaction transaction) throws TXException {
		parseResponseMessage(resMessage,transaction);
		return resTailBuffer;
	}

	/**
	 * @see com.velvora.oti.packer.MessagePacker#unpack(com.velvora.oti.OTITransaction, java.lang.Object)
	 */
	public void unpack(OTITransaction transaction,Object message) throws TXException {
		// Clearing these first keeps a previous reply's pieces and parsed flag from carrying into
		// this one.
		resMessageParsed = false;
		resHeaderBuffer = null;
		resBodyBuffer = null;
		resTailBuffer = null;
		byte[] resMessage = (byte[]) message;
		byte[] resHeader=getResponseHeader(resMessage,transaction);
		byte[][] resBody=getResponseBody(resMessage,transaction);
		byte[] resTail=getResponseTail(resMessage,transaction);
		//处理报文头
		if (transaction.getResponseHeader()!=null && resHeader!=null) bytesToBizObject(transaction.getResponseHeader(), resHeader);
		//处理报文体
		TXMessageBody resBodyObject = transaction.getResponseBody();
		if (resBodyObject!=null && resBody!=null){
			for(int i=0;i<resBody.length;i++)
			if (resBody[i]!=null){
				// Each non-null record adds a new object to the response body, which
				// parseResponseMessage emptied.
				BizObject bo = resBodyObject.createObject();
				if (bo!=null)bytesToBizObject(bo,resBody[i]);
			}
		}
		//处理报文尾
		if (transaction.getResponseTail()!=null && resTail!=null) bytesToBizObject(transaction.getResponseTail(), resTail);
	}
	/**
	 * 将字节数组转换成BizObject实例。
	 * @param bo BizObject实例，可能是ResponseHeader或ResponseBody中的一个对象，也可能是ResponseTail
	 * @param bytes 字节数组
	 */
	protected void bytesToBizObject(BizObject bo, byte[] bytes){
	
		String fs = getFieldSplit();
		// Separator mode: each element takes the bytes up to the next separator. When none is
		// left, the current element takes the rest and later elements are left unchanged; for
		// example, "A|BC" with three elements sets "A", "BC", and the third stays as it was.
		if(fs!=null&&(!fs.equals(""))){
			int startIndex=0;
			DataElement[] elements = bo.getAttributes();
			byte[] fsBytes = getReturnBytes(fs);
			for(int i=0;i<elements.length;i++){
				int k = searchSubbytes(bytes,startIndex,fsBytes);
				if(k<0){
					byte[] bb = new byte[bytes.length-startIndex];
					System.arraycopy(bytes, startIndex, bb, 0, bb.length);
					elements[i].setValue(getReturnString(bb));
					return; 
				}
				byte[] bb = new byte[k-startIndex];
				System.arraycopy(bytes, startIndex, bb, 0, bb.length);
				elements[i].setValue(getReturnString(bb));
				startIndex=startIndex+bb.length+fsBytes.length;
			}
		}else{	
			DataElement[] attrs=bo.getAttributes();
			// Fixed mode takes consecutive slices by declared length and stops at the end of the
			// bytes. A slice that runs past the end sets null, because getReturnString returns
			// null for an out-of-range slice.
			for (int i=0,offset=0;i<attrs.length && offset<bytes.length;offset += attrs[i].getLength(),i++)
				attrs[i].setValue(getReturnString(bytes,offset,attrs[i].getLength()));
		}

	}
	/**
	 * 将字节数组按返回报文编码转换成字符串
	 * @param bytes
	 * @return 转换后的字符串，如果bytes为null则返回null。
	 */
	protected String getReturnString(byte[] bytes){
		if (bytes==null) return null;
		return getReturnString(bytes,0,bytes.length);
	}
	/**
	 * 将字节数组从指定的位置开始的一部分按返回报文编码转换成字符串
	 * @param bytes 包含转换数据的字节数组
	 * @param startIndex 转换起始位置
	 * @param length 转换长度
	 * @return 转换后的字符串，如果bytes为null或startIndex+length>数组长度，返回null，如果编码不支持则使用默认编码转换。
	 */
	protected String getReturnString(byte[] bytes,int startIndex,int length){
		String rs = null;
		// Returns null when bytes is null or the range runs past the array; a null or unsupported
		// encoding falls back to the platform default charset.
		if (bytes!=null&&startIndex+length<=bytes.length){
			if (getReturnEncoding()==null){
				rs = new String(bytes,startIndex,length);
			}
			else{
				try {
					rs = new String(bytes,startIndex,length,getReturnEncoding());
				}
				catch (UnsupportedEncodingException e) {
					logger.debug(e);
					rs = new String(bytes,startIndex,length);
				}
			}
		}
		return rs;
	}
	/**
	 * 将一个字符串按照指定编码转换成字节数组，如果编码错误则使用默认算法。
	 * @param strValue 需要转换的字符串
	 * @param byteEncoding 字符编码
	 * @return
	 */
	private byte[] getBytesFromString(String strValue,String byteEncoding){
		if (strValue ==null) return null;
		// The same fallback is used when building bytes: a null or unsupported encoding uses the
		// platform default.
		if (byteEncoding==null) return strValue.getBytes();
		try {
			return strValue.getBytes(byteEncoding);
		}
		catch (UnsupportedEncodingException e) {
			logger.debug("使用【"+byteEncoding+"】编码转换字符出错，使用默认编码转换字符到字节",e);
			return strValue.getBytes();
		}
	}
}
