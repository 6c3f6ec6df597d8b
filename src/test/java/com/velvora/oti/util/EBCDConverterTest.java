/*
 * Round-trips mixed Chinese and Latin text through CP1388 bytes; empty input gives null.
 */
package com.velvora.oti.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EBCDConverterTest {
	@Test
	void convertsMixedTextToCp1388AndBack() throws Exception {
		byte[] ebcdic = EBCDConverter.convertUnicodeToCp1388("中文AB");
		assertEquals(0x0E, ebcdic[0]);// 双字节开始
		// Index 6 holds A because shift-out and two double-byte characters (4 bytes) fill indexes
		// 0 to 4 and shift-in takes index 5.
		assertEquals((byte) 0xC1, ebcdic[6]);// EBCDIC的A
		assertEquals("中文AB", EBCDConverter.convertCp1388ToUnicode(ebcdic));
		assertEquals(null, EBCDConverter.convertUnicodeToCp1388(""));
	}
}
