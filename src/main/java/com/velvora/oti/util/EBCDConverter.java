/*
 * Converts between Java strings and EBCDIC bytes in CCSID 1388 through the IBM Toolbox AS400Text
 * converter. Both directions print the stack trace of any failure and rethrow it wrapped in
 * TXException.
 */
package com.velvora.oti.util;

import com.velvora.are.ARE;
import com.velvora.oti.TXException;
import com.ibm.as400.access.AS400Text;

/**
 * <p> 转码工具 </p><p> 详细描述：EBCDIC CP1388 的转码实现 </p>
 */
public class EBCDConverter {
	/** 简体中文 EBCDIC 编码:CP1388 */
	private static final int cEBCDIC = 1388;

	/** UCS-2转为cp1388 */
	public static byte[] convertUnicodeToCp1388(String sUnicode) throws TXException {
		try {
			// 当输入为null或空字符串时，返回null
			if (sUnicode == null || sUnicode.length() == 0) {
				return null;
			}
			// The buffer is twice the platform-default byte count, e.g. 6 for "abc" when each char
			// takes one byte, and the returned array always has exactly this size.
			int bufferLength = sUnicode.getBytes().length * 2;
			AS400Text oAS400Text = new AS400Text(bufferLength, cEBCDIC);
			byte[] bufferEBCDIC = oAS400Text.toBytes(sUnicode);
			byte[] bufferEBCDICReturn = trim(bufferEBCDIC, bufferLength);

			ARE.getLog().trace("输入的字符串为:\"" + sUnicode + "\";  字符串长度为:" + sUnicode.getBytes().length);

			return bufferEBCDICReturn;
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new TXException(exc);
		}
	}

	/** cp1388转为UCS-2 */
	public static String convertCp1388ToUnicode(byte[] bytesCp1388) throws TXException {
		try {
			AS400Text oAS400Text = new AS400Text(bytesCp1388.length, cEBCDIC);
			// The converter is sized to the whole input, and trim() strips leading and trailing
			// whitespace from the decoded text.
			return ((String) oAS400Text.toObject(bytesCp1388)).trim();
		} catch (Exception exc) {
			exc.printStackTrace();
			throw new TXException(exc);
		}
	}

	/** 截取数组的前 bufferLength 个字节 */
	private static byte[] trim(byte[] buffer, int bufferLength) {

		byte[] actBuffer = new byte[bufferLength];
		System.arraycopy(buffer, 0, actBuffer, 0, bufferLength);

		return actBuffer;
	}

	/** 取每个字符的低8位转为字节 */
	protected static byte[] getBytes(char[] chr) {
		byte[] ba = new byte[chr.length];
		for (int i = 0; i < chr.length; i++) {
			ba[i] = (byte) chr[i];
		}
		return ba;
	}
}
