/*
 * Builds a growable byte array from primitives, strings, byte arrays and serialized objects.
 * Values can be appended at the end or inserted at the front. All bytes land in one
 * ByteArrayOutputStream, and a DataOutputStream wraps it for multi-byte primitives, so writes
 * through either stream stay in call order. Each insert copies the current contents out, resets
 * the buffer, writes the new value and then writes the old bytes back, so its cost grows with the
 * buffer's length. Every append and insert returns this for chaining, and IOExceptions are
 * rethrown as TXException.
 */
package com.velvora.oti;

import com.velvora.are.ARE;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * <p>
 * Description: 字节缓冲对象
 * </p>
 */
public class ByteBuffer implements Cloneable {
	/**
	 * Holds every byte written so far; reset clears its count while keeping its allocated
	 * capacity.
	 */
	private ByteArrayOutputStream buffer = null;
	/**
	 * Wraps buffer and writes primitives high byte first, e.g. append(int 1) adds 00 00 00 01. It
	 * keeps no bytes of its own, so flushing it only forwards to buffer.
	 */
	private DataOutputStream out = null;

	public ByteBuffer() {
		buffer = new ByteArrayOutputStream();
		out = new DataOutputStream(buffer);
	}

	/**
	 * initCapacity only sizes the first array, and the buffer still grows past it. A negative
	 * value makes ByteArrayOutputStream throw IllegalArgumentException.
	 */
	public ByteBuffer(int initCapacity) {
		buffer = new ByteArrayOutputStream(initCapacity);
		out = new DataOutputStream(buffer);
	}

	public ByteBuffer append(byte b){
		buffer.write(b);
		return this;
	}
	
	/**
	 * A null array is ignored and leaves the contents unchanged.
	 */
	public ByteBuffer append(byte[] bs) throws TXException{
		try {
			if(bs != null){
				buffer.write(bs);
			}
			return this;
		}catch(IOException e){
			throw new TXException(e);
		}
	}
	
	/**
	 * Copies len bytes starting at startIndex. A null array is skipped, but a range outside bs
	 * throws IndexOutOfBoundsException without wrapping.
	 */
	public ByteBuffer append(byte[] bs,int startIndex,int len){
		if(bs != null){
			buffer.write(bs, startIndex, len);
		}
		return this;
	}
	/**
	 * Adds four bytes, high byte first; out is recreated around buffer if it is null.
	 */
	public ByteBuffer append(int i) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeInt(i);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer append(short s) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeShort(s);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer append(long l) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeLong(l);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer append(float f) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeFloat(f);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer append(double d) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeDouble(d);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	/**
	 * Adds the char as two bytes, high byte first, e.g. 'A' becomes 00 41.
	 */
	public ByteBuffer append(char c) throws TXException {
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeChar(c);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * Encodes with the platform default charset, so the byte count depends on that charset; null
	 * adds nothing.
	 */
	public ByteBuffer append(String s) throws TXException{
		try {
			if(s != null){
				byte [] b = s.getBytes();
				buffer.write(b);
			}
			return this;
		}catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * Uses the named charset when one is given. An unknown name falls back to the platform default
	 * and logs at debug level instead of failing. Null text adds nothing, and a null encoding
	 * means the default.
	 */
	public ByteBuffer append(String s, String encoding) throws TXException{
		try {
			byte [] b = null;
			if(s != null){
				if(encoding != null){
					try{
						b = s.getBytes(encoding);
					}catch(UnsupportedEncodingException e){
						b = s.getBytes();
						ARE.getLog().debug("不能将字符串以【"+encoding+"】编码正确转化成字节数组，采用平台默认字符编码转换");
					}
				}else{
					b = s.getBytes();
				}
				buffer.write(b);
			}
			return this;
		}catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * Each call wraps buffer in a new ObjectOutputStream, so every object is preceded by its own
	 * stream header. Closing that stream also closes buffer, which has no effect on a
	 * ByteArrayOutputStream, so later writes still work.
	 */
	public ByteBuffer append(Object o) throws TXException{
		try{
			ObjectOutputStream outObject = new ObjectOutputStream(this.buffer);
			outObject.writeObject(o);
			outObject.flush();
			outObject.close();
			return this;
		}catch(IOException e){
			throw new TXException(e);
		}
	}

	/**
	 * Example: with contents 0A 0B, insert((byte)1) leaves 01 0A 0B. The old bytes are copied
	 * before reset because reset discards them.
	 */
	public ByteBuffer insert(byte b) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.write(b);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}
	public ByteBuffer insert(byte [] bs) throws TXException {
		
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try {
			if(bs != null){
				buffer.write(bs);
			}
			buffer.write(byteTemp);
			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * A null array leaves the contents as they were, after they are copied out and written back.
	 */
	public ByteBuffer insert(byte[] bs,int startIndex,int len) throws TXException {
		
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try {
			if(bs != null){
				buffer.write(bs, startIndex, len);
			}
			buffer.write(byteTemp);
		} catch (IOException e) {
			throw new TXException(e);
		}
		return this;
	}
	
	public ByteBuffer insert(int i) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeInt(i);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	/**
	 * Example: with contents 0A, insert((short)5) gives 00 05 0A.
	 */
	public ByteBuffer insert(short s) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try {
			out.writeShort(s);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer insert(long l) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeLong(l);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer insert(float f) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeFloat(f);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer insert(double d) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeDouble(d);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	public ByteBuffer insert(char c) throws TXException {
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		if(out == null) out = new DataOutputStream(buffer);
		try {
			out.writeChar(c);
			out.write(byteTemp);
			out.flush();

			return this;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * Prepends the platform-default encoding of s; a null s writes the old bytes back unchanged.
	 */
	public ByteBuffer insert(String s) throws TXException{
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try {
			byte [] b = null;
			if(s != null){
				b = s.getBytes();
				buffer.write(b);
			}
			buffer.write(byteTemp);
			return this;
		}catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	public ByteBuffer insert(String s, String encoding) throws TXException{
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try {
			byte [] b = null;
			if(s != null){
				if(encoding != null){
					try{
						b = s.getBytes(encoding);
					}catch(UnsupportedEncodingException e){
						b = s.getBytes();
						ARE.getLog().debug("不能将字符串以【"+encoding+"】编码正确转化成字节数组，采用平台默认字符编码转换");
					}
				}else{
					b = s.getBytes();
				}
				buffer.write(b);
			}
			buffer.write(byteTemp);
			return this;
		}catch (IOException e) {
			throw new TXException(e);
		}
	}
	
	/**
	 * The serialized object, with its stream header, comes before the old contents.
	 */
	public ByteBuffer insert(Object o) throws TXException{
		byte[] byteTemp = buffer.toByteArray();
		buffer.reset();
		try{
			ObjectOutputStream outObject = new ObjectOutputStream(this.buffer);
			outObject.writeObject(o);
			outObject.flush();
			outObject.close();
			buffer.write(byteTemp);
			return this;
		}catch(IOException e){
			throw new TXException(e);
		}
	}
	/**
	 * Returns a copy of the contents and closes out. Both streams are byte-array backed, so
	 * closing changes nothing and this object stays usable.
	 */
	public byte[] toByteArray() throws TXException {
		try {
			if(buffer == null) 
				{
					out.close();
					return null;
			   	}
			byte[] byteBuffer = buffer.toByteArray();
			out.close();
			return byteBuffer;
		} catch (IOException e) {
			throw new TXException(e);
		}
	}

	/**
	 * Makes a new ByteBuffer whose first array is exactly this one's size and writes a copy of the
	 * current bytes into it. Later writes to either object do not affect the other, and empty
	 * contents give an empty copy.
	 */
	public Object copy() throws TXException {
		ByteBuffer byteBuffer = null;
		try {
			byteBuffer = new ByteBuffer(buffer.size());
			byteBuffer.buffer.write(buffer.toByteArray());
			return byteBuffer;
		} catch (IOException e) {
			ARE.getLog().debug(e);
			throw new TXException(e);
		}
	}

	/**
	 * Empties the contents. out keeps pointing at the same buffer, so later primitive writes still
	 * land in it.
	 */
	public void reset() {
		buffer.reset();
	}
}
