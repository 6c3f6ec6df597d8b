/*
 * Checks that the byte buffer appends at the end and inserts at the front, that a copy outlives a
 * reset of the original, and that inserting an object puts its Java serialization ahead of the
 * bytes already held.
 */
package com.velvora.oti;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.jupiter.api.Test;

class ByteBufferTest {
	@Test
	void appendsAndInsertsInOrder() throws Exception {
		ByteBuffer bb = new ByteBuffer();
		// Each insert goes to the front, so the int 258, written as the four big-endian bytes
		// 0,0,1,2, lands before 'A'; the ranged append takes one byte from offset 1, which is 'C'.
		bb.append((byte) 'B').append("中", "GBK").insert(new byte[] { 'A' }).insert(258).append(new byte[] { 'x', 'C', 'y' }, 1, 1);
		byte[] expected = { 0, 0, 1, 2, 'A', 'B', (byte) 0xD6, (byte) 0xD0, 'C' };
		assertArrayEquals(expected, bb.toByteArray());
		ByteBuffer copy = (ByteBuffer) bb.copy();
		bb.reset();
		assertEquals(0, bb.toByteArray().length);
		assertArrayEquals(expected, copy.toByteArray());
		ByteArrayOutputStream object = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(object)) {
			out.writeObject("x");
		}
		object.write(expected);// 插入对象后原有字节原样在后
		// The expected bytes are built by serializing the same string with ObjectOutputStream and
		// then writing the earlier content after it.
		assertArrayEquals(object.toByteArray(), copy.insert((Object) "x").toByteArray());
	}
}
