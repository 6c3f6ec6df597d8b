/*
 * Checks that DataElementFormatter writes an element at its fixed length in a chosen charset:
 * numbers zero-filled after the sign, dates by pattern, and text padded with spaces. Byte output
 * is cut before any multi-byte character that would overflow the length.
 */
package com.velvora.oti.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.velvora.are.lang.DataElement;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

class DataElementFormatterTest {
	/**
	 * Builds a bare element with the given type code and length; here 0 is text, 1 int, 4 double
	 * and 16 date.
	 */
	private static DataElement element(int type, int length, Object value) {
		DataElement de = new DataElement("F", null, type, length, null);
		de.setValue(value);
		return de;
	}

	@Test
	void formatsNumberDateAndTextAtFixedLength() throws Exception {
		DataElementFormatter f = new DataElementFormatter("GBK");
		f.setDoubleFormat("0.00");
		f.setDateFormat("yyyyMMdd");
		assertEquals("0001234.50", f.format(element(4, 10, 1234.5), true));
		assertEquals("-00012", f.format(element(1, 6, -12), true));
		assertEquals("20261210", f.format(element(16, 8, new GregorianCalendar(2026, 11, 10).getTime()), true));
		assertEquals("AB    ", f.format(element(0, 6, "AB"), true));
		f.applyIntFormat("0");// 不改编码
		assertArrayEquals("中文  ".getBytes("GBK"), f.formatb(element(0, 6, "中文"), true));
		assertEquals(null, f.formatb(element(0, 6, null), true));
	}

	@Test
	void cutsMultiByteCharacterWithinLength() throws Exception {
		// Each of these UTF-8 characters takes three bytes, so three make 9 bytes; a fourth would
		// reach 12, so the cut stops at 9 and one space fills it to 10.
		assertArrayEquals("远山示 ".getBytes("UTF-8"), new DataElementFormatter("UTF-8").formatb(element(0, 10, "远山示范企业"), true));
		assertArrayEquals("中 ".getBytes("GBK"), new DataElementFormatter("GBK").formatb(element(0, 3, "中文AB"), true));
		assertArrayEquals("é ".getBytes("UTF-8"), new DataElementFormatter("UTF-8").formatb(element(0, 3, "éé"), true));
	}

	@Test
	void mainPrintsTheCutSample() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Stdout is swapped for a UTF-8 stream so the Chinese line can be decoded, and it is
		// restored in the finally block.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			DataElementFormatter.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		assertEquals("远山示范", out.toString("UTF-8").split("\n")[0]);
	}
}
