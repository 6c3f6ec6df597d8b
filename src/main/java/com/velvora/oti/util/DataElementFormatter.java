/*
 * Turns a DataElement's value into text or bytes, choosing a DecimalFormat or SimpleDateFormat
 * pattern by the element's type code, and can force the result to the element's declared length.
 * format(de) is the base step, and format(de, strict) and both formatb methods build on it. The
 * strict variants hand the text to the fix* helpers, which pad or cut strings with trailing spaces
 * and numbers with leading zeros. One DecimalFormat and one SimpleDateFormat are created in init
 * and shared by every call, and each call reapplies its pattern before formatting. Patterns and
 * the byte encoding are set through the apply* and set* methods.
 */
package com.velvora.oti.util;

import com.velvora.are.ARE;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.log.Log;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * 描述：根据指定对象的类型，把<code>DataElement</code>对象的值转化成字符串的对象
 * </p>
 */
public class DataElementFormatter {
	/**
	 * SimpleDateFormat pattern for type 16; when it is null or empty, format returns the element's
	 * own string instead.
	 */
	private String dateFormat;

	/**
	 * When null, getByteEncoding() falls back to the sun.jnu.encoding system property each time it
	 * is called.
	 */
	private String byteEncoding;

	private String doubleFormat;

	/**
	 * DecimalFormat pattern for type 1; the long and double patterns below follow the same
	 * empty-means-raw-string rule.
	 */
	private String intFormat;

	private String longFormat;

	private Log log = ARE.getLog();

	/**
	 * One DecimalFormat serves the int, long and double cases, so its pattern is reset on every
	 * format call rather than fixed once.
	 */
	private DecimalFormat decimalFormat = null;

	private SimpleDateFormat simpleDateFormat = null;

	/**
	 * Both constructors call this first, so format never meets a null formatter.
	 */
	private void init() {
		if (decimalFormat == null) {
			decimalFormat = new DecimalFormat();
		}

		if (simpleDateFormat == null) {
			simpleDateFormat = new SimpleDateFormat();
		}
	}

	public DataElementFormatter() {
		init();
	}

	public DataElementFormatter(String byteEncoding) {
		init();
		this.byteEncoding = byteEncoding;
	}

	/**
	 * 根据指定对象的类型，把<code>DataElement</code>对象的值转化成字符串的对象
	 * 
	 * @param de
	 *            要转换的<code>DataElement</code>对象
	 * 
	 * @return 转换的结果
	 */
	public String format(DataElement de) {
		String returnStr = null;
		// getType is read before the null check, so de itself must be non-null; an element holding
		// a null value yields null rather than text.
		int type = de.getType();

		if (de.isNull()) {
			return null;
		}

		switch (type) {
		case 0: // 字符串
			returnStr = de.getString();
			break;
		case 1: // 整数
			if (!StringX.isEmpty(intFormat)) {
				// The pattern is applied right before formatting because the same DecimalFormat
				// may hold the long or double pattern from an earlier call.
				decimalFormat.applyPattern(intFormat);
				returnStr = decimalFormat.format(de.getInt());
			} else {
				returnStr = de.getString();
			}
			break;
		case 2: // 长整数
			if (!StringX.isEmpty(longFormat)) {
				decimalFormat.applyPattern(longFormat);
				returnStr = decimalFormat.format(de.getLong());
			} else {
				returnStr = de.getString();
			}

			break;
		case 4: // 浮点数
			if (!StringX.isEmpty(doubleFormat)) {
				decimalFormat.applyPattern(doubleFormat);
				returnStr = decimalFormat.format(de.getDouble());
			} else {
				returnStr = de.getString();
			}

			break;
		case 16: // 日期
			if (!StringX.isEmpty(dateFormat)) {
				// simpleDateFormat is also shared, so its pattern is set immediately before
				// formatting getDate().
				simpleDateFormat.applyPattern(dateFormat);
				returnStr = simpleDateFormat.format(de.getDate());
			} else {
				returnStr = de.getString();
			}

			break;
		// Any other type code, including 8, is returned as the element's own string.
		default:
			returnStr = de.getString();
		}

		return returnStr;
	}

	/**
	 * 根据指定对象的类型，把<code>DataElement</code>对象的值转化成字符串的对象,并根据是否绝对长度 来确定结果字符的长度是否与<code>DataElement</code>的长度一致
	 * 
	 * @param de
	 *            要转换的<code>DataElement</code>对象
	 * 
	 * @param strictLength
	 *            是否按照<code>DataElement</code>的长度来确定 <br>
	 *            如果为<code>true</code>,那么返回的字符串长度和<code>DataElement</code>的长度一致 <code>false</code>：转换的结果
	 * 
	 * @return 返回字符串
	 */
	public String format(DataElement de, boolean strictLength) {
		String returnStr = null;

		// Builds on format(de), so the per-type patterns apply before any length fixing.
		String strValue = format(de);

		if (strValue == null) {
			return null;
		} else if (!strictLength) {
			returnStr = strValue;
		} else {
			// 当类型为字符串、日期或字符（类型 0、16、8）时，进行字符的格式化
			if (de.getType() == 0 || de.getType() == 16 || de.getType() == 8) {
				returnStr = fixStringToCharLength(strValue, de.getLength(), getByteEncoding());
			} else {
				returnStr = fixNumberToCharLength(strValue, de.getLength(), getByteEncoding());
			}
		}

		return returnStr;
	}

	/**
	 * 按照指定对象的类型，把<code>DataElement</code>对象的值转化成字符串并返回字节数组
	 * 
	 * @param de
	 *            要转换的<code>DataElement</code>对象
	 * 
	 * @return 转换的结果
	 */
	public byte[] formatb(DataElement de) {
		byte[] returnByte = null;

		String strValue = format(de);

		if (strValue == null) {
			return null;
		}

		try {
			// An encoding name the JVM does not support falls back to the platform default charset
			// and is only logged at debug level.
			returnByte = strValue.getBytes(getByteEncoding());
		} catch (UnsupportedEncodingException e) {
			returnByte = strValue.getBytes();
			log.debug("不能将字符串以【" + getByteEncoding() + "】编码正确转化成字节数组，采用平台默认字符编码转换");
		}

		return returnByte;
	}

	/**
	 * 按照指定对象的类型，把<code>DataElement</code>对象的值转化成字节数组
	 * 
	 * @param de
	 *            要转换的<code>DataElement</code>对象
	 * @param strictLength
	 *            是否严格的按照<code>DataElement</code>的长度来确定
	 * 
	 * @return 转换的结果
	 */
	public byte[] formatb(DataElement de, boolean strictLength) {
		byte[] returnByte = null;

		// formatb(de) serves here only to detect a null value; the fixed-length bytes are rebuilt
		// from format(de) so that padding is measured in the target encoding.
		byte[] byteValue = formatb(de);

		if (byteValue == null) {
			return null;
		} else if (!strictLength) {
			returnByte = byteValue;
		} else {
			// 当类型为字符串、日期或字符（类型 0、16、8）时，进行字符的格式化
			if (de.getType() == 0 || de.getType() == 16 || de.getType() == 8) {
				returnByte = fixStringToByteLength(format(de), de.getLength(), getByteEncoding());
			} else {
				returnByte = fixNumberToByteLength(format(de), de.getLength(), getByteEncoding());
			}
		}

		return returnByte;
	}

	/**
	 * 把传给的字符串的按照一定的长度来编码,并返回
	 * 
	 * @param strValue
	 *            字符串
	 * @param length
	 *            长度
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return 返回字符串
	 */
	private String fixStringToCharLength(String strValue, int length, String byteEncoding) {
		// Length counts chars: "ab" with length 5 becomes "ab   ", "abcdef" with length 3 becomes
		// "abc", and a string already of that length comes back unchanged.
		String returnStr = null;

		// 当要转换的字符串的长度小于要定义的长度
		if (strValue.length() < length) {
			returnStr = strValue;
			while (returnStr.length() < length) {
				returnStr = returnStr + " ";
			}
		}

		// 当要转化的字符串的长度大于或等于要定义的长度
		else if (strValue.length() >= length) {
			returnStr = strValue.substring(0, length);
		}

		return returnStr;
	}

	/**
	 * 把传给的字符串的按照一定的长度,并返回
	 * 
	 * @param strValue
	 *            字符串
	 * @param length
	 *            长度
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return 返回字符串
	 */
	private String fixNumberToCharLength(String strValue, int length, String byteEncoding) {
		String returnStr = null;

		// 当要转换的字符串的长度小于要定义的长度
		if (strValue.length() < length) {
			// A leading sign stays first and zeros go after it: "-12" with length 5 becomes
			// "-0012", while "12" with length 4 becomes "0012"; insert(i, 0) adds the character
			// '0'.
			StringBuffer sb = new StringBuffer();

			sb.append(strValue);
			char c = strValue.charAt(0);

			if ((c == '-') || (c == '+')) {
				while (sb.length() < length) {
					sb.insert(1, 0);
				}
			} else {
				while (sb.length() < length) {
					sb.insert(0, 0);
				}
			}
			returnStr = sb.toString();
		}

		// 当要转化的字符串的长度大于或等于要定义的长度
		else if (strValue.length() >= length) {
			// The leftmost chars are kept; if the cut ends on a non-digit, that char is dropped
			// and a zero is prefixed, keeping the length. For example, "123.45" with length 4
			// gives "123.", which becomes "0123".
			returnStr = strValue.substring(0, length);

			Pattern p = Pattern.compile("[0-9]$");
			Matcher m = p.matcher(returnStr);
			if (!m.find()) {
				returnStr = "0" + returnStr.substring(0, length - 1);
			}

		}

		return returnStr;
	}

	/**
	 * 把传给的字符串的按照一定的长度,并返回字符对应的字节数组
	 * 
	 * @param strValue
	 *            字符串
	 * @param length
	 *            长度
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return 返回字节数组
	 */
	private byte[] fixStringToByteLength(String strValue, int length, String byteEncoding) {
		// Length is measured in encoded bytes, so multi-byte characters count for more than one; a
		// string whose byte count equals length matches neither branch and is re-encoded as it is.
		byte[] returnByte = null;
		String returnString = strValue;
		byte[] bytValue = null;

		try {
			bytValue = strValue.getBytes(byteEncoding);
		} catch (UnsupportedEncodingException e) {
			bytValue = strValue.getBytes();
			log.debug("不能将字符串以【" + byteEncoding + "】编码正确转化成字节数组，采用平台默认字符编码转换");
		}

		// 当要转换的字符串的长度小于要定义的长度
		if (bytValue.length < length) {
			int iCount = bytValue.length;

			// One space is appended per missing byte, e.g. 9 bytes against length 12 gives 3
			// spaces.
			while (iCount < length) {
				returnString = returnString + " ";
				iCount++;
			}
		}

		// 当要转化的字符串的长度大于要定义的长度
		else if (bytValue.length > length) {
			// 先截取从0到length个字长的数组
			byte[] bb = new byte[length];
			// Copies the first length bytes, which may end partway through a multi-byte character.
			System.arraycopy(bytValue, 0, bb, 0, length);

			// 统计数组末尾连续的非ASCII字节数
			int halfByte = 0;
			// Counts trailing bytes with the high bit set (negative as Java bytes), stopping at
			// the first non-negative byte.
			for (int i = bb.length - 1; i >= 0; i--) {
				if (bb[i] < 0) {
					halfByte++;
				} else {
					break;
				}
			}

			// 如果是"UTF-8"编码，halfByte取末尾不完整字符的字节数：从最后一个字符的首字节数起，不足该字符长度的部分用空格补齐
			if ("UTF-8".equalsIgnoreCase(getByteEncoding())) {
				int lead = bb.length - 1;
				while (lead > 0 && (bb[lead] & 0xC0) == 0x80) {
					lead--;
				}
				int charLength = bb[lead] >= 0 ? 1 : (bb[lead] & 0xE0) == 0xC0 ? 2 : (bb[lead] & 0xF0) == 0xE0 ? 3 : 4;
				// Example: ten 3-byte characters cut to 13 bytes put lead at index 12 with
				// charLength 3, so halfByte is 1. Cut to 12 bytes, lead is 9 and 12 - 9 equals 3,
				// so halfByte is 0 and four whole characters remain.
				halfByte = bb.length - lead < charLength ? bb.length - lead : 0;
				try {
					// The partial bytes are dropped and replaced by the same number of spaces.
					// halfByte 1 drops one byte and adds one space, and halfByte 2 drops two and
					// adds two.
					if (halfByte % 3 == 0) {
						returnString = new String(bb, getByteEncoding());
					} else if (halfByte % 3 == 1) {
						returnString = new String(bb, 0, bb.length - 1, getByteEncoding()) + " ";
					} else if (halfByte % 3 == 2) {
						returnString = new String(bb, 0, bb.length - 2, getByteEncoding()) + "  ";
					}
				} catch (UnsupportedEncodingException e) {
					// 编码不受支持时，改用平台默认编码来取
					if (halfByte % 3 == 0) {
						returnString = new String(bb);
					} else if (halfByte % 3 == 1) {
						returnString = new String(bb, 0, bb.length - 1) + " ";
					} else if (halfByte % 3 == 2) {
						returnString = new String(bb, 0, bb.length - 2) + "  ";
					}

					log.debug("不能将字符串以【" + getByteEncoding() + "】编码正确转化成字节数组，采用平台默认字符编码转换");
				}
			} else {
				try {
					// Outside UTF-8, an odd count of trailing high-bit bytes drops the last byte
					// and adds one space; an even count keeps all the copied bytes.
					returnString = halfByte % 2 == 0 ? new String(bb, getByteEncoding()) : new String(bb, 0, bb.length - 1, getByteEncoding()) + " ";
				} catch (UnsupportedEncodingException e) {
					// 编码不受支持时，改用平台默认编码来取
					returnString = halfByte % 2 == 0 ? new String(bb) : new String(bb, 0, bb.length - 1) + " ";
					log.debug("不能将字符串以【" + getByteEncoding() + "】编码正确转化成字节数组，采用平台默认字符编码转换");
				}
			}
		}

		try {
			// The bytes are encoded with the byteEncoding parameter, while the UTF-8 test above
			// reads getByteEncoding(). The callers in this class pass getByteEncoding(), so both
			// agree.
			returnByte = returnString.getBytes(byteEncoding);
		} catch (UnsupportedEncodingException e) {
			returnByte = returnString.getBytes();
			log.debug("不能将字符串以【" + byteEncoding + "】编码正确转化成字节数组，采用平台默认字符编码转换");
		}

		return returnByte;
	}

	/**
	 * 把一个整数格式化成定长的字节数组
	 * 
	 * @param strValue
	 *            字符串
	 * @param length
	 *            长度
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return 返回字节数组
	 */
	private byte[] fixNumberToByteLength(String strValue, int length, String byteEncoding) {
		byte[] returnByte = null;
		String returnStr = null;

		byte[] byteValue = null;

		try {
			byteValue = strValue.getBytes(byteEncoding);
		} catch (UnsupportedEncodingException e) {
			byteValue = strValue.getBytes();
			log.debug("不能将字符串以【" + byteEncoding + "】编码正确转化成字节数组，采用平台默认字符编码转换");
		}

		// 当要转换的字符串的长度小于要定义的长度
		if (byteValue.length < length) {
			// The branch is chosen by byte count, but zeros are added until the char count reaches
			// length; for plain digits and signs the two counts are equal.
			StringBuffer sb = new StringBuffer();

			sb.append(strValue);
			char c = strValue.charAt(0);

			if ((c == '-') || (c == '+')) {
				while (sb.length() < length) {
					sb.insert(1, 0);
				}
			} else {
				while (sb.length() < length) {
					sb.insert(0, 0);
				}
			}
			returnStr = sb.toString();

		}

		// 当要转化的字符串的长度大于或等于要定义的长度
		else if (byteValue.length >= length) {
			// Uses the same truncation rule as fixNumberToCharLength, cutting by chars; e.g.
			// "98765" with length 3 gives "987".
			returnStr = strValue.substring(0, length);

			Pattern p = Pattern.compile("[0-9]$");
			Matcher m = p.matcher(returnStr);
			if (!m.find()) {
				returnStr = "0" + returnStr.substring(0, length - 1);
			}
		}

		try {
			returnByte = returnStr.getBytes(byteEncoding);
		} catch (UnsupportedEncodingException e) {
			returnByte = returnStr.getBytes();
			log.debug("不能将字符串以【" + byteEncoding + "】编码正确转化成字节数组，采用平台默认字符编码转换");
		}

		return returnByte;
	}

	/**
	 * 简单设置整数字段的格式化方式，并给定字符的编码
	 * 
	 * @param intFormat
	 *            格式化方式
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyIntFormat(String intFormat, String byteEncoding) {
		setIntFormat(intFormat);
		setByteEncoding(byteEncoding);

		return this;
	}

	/**
	 * 简单设置整数字段的格式化方式
	 * 
	 * @param intFormat
	 *            格式化方式
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyIntFormat(String intFormat) {
		// Passes the raw field, not getByteEncoding(), so an unset encoding stays null and the
		// system-property fallback stays in effect; the long, double and date variants do the
		// same.
		return applyIntFormat(intFormat, byteEncoding);
	}

	/**
	 * 简单设置长整数字段的格式化方式,并给定字符的编码
	 * 
	 * @param longFormat
	 *            格式化方式
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyLongFormat(String longFormat, String byteEncoding) {
		setLongFormat(longFormat);
		setByteEncoding(byteEncoding);

		return this;
	}

	/**
	 * 简单设置长整数字段的格式化方式
	 * 
	 * @param longFormat
	 *            格式化方式
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyLongFormat(String longFormat) {
		return applyLongFormat(longFormat, byteEncoding);
	}

	/**
	 * 简单设置浮点型对象的格式化方式，并给定字符的编码
	 * 
	 * @param doubleFormat
	 *            格式化方式
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyDoubleFormat(String doubleFormat, String byteEncoding) {
		setDoubleFormat(doubleFormat);
		setByteEncoding(byteEncoding);

		return this;
	}

	/**
	 * 简单设置浮点型对象的格式化方式
	 * 
	 * @param doubleFormat
	 *            格式化方式
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyDoubleFormat(String doubleFormat) {
		return applyDoubleFormat(doubleFormat, byteEncoding);
	}

	/**
	 * 简单设置日期型对象的格式化方式，并给定字符的编码
	 * 
	 * @param dateFormat
	 *            格式化方式
	 * @param byteEncoding
	 *            编码
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyDateFormat(String dateFormat, String byteEncoding) {
		setDateFormat(dateFormat);
		setByteEncoding(byteEncoding);

		return this;
	}

	/**
	 * 简单设置日期型对象的格式化方式
	 * 
	 * @param dateFormat
	 *            格式化方式
	 * 
	 * @return <code>DataElementFormatter</code>对象本身（this)
	 */
	public DataElementFormatter applyDateFormat(String dateFormat) {
		return applyDateFormat(dateFormat, byteEncoding);
	}

	public final String getDateFormat() {
		return dateFormat;
	}

	public final void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}

	public final String getByteEncoding() {
		if (byteEncoding == null)
			return System.getProperty("sun.jnu.encoding");
		else
			return byteEncoding;
	}

	public final void setByteEncoding(String byteEncoding) {
		this.byteEncoding = byteEncoding;
	}

	public final String getDoubleFormat() {
		return doubleFormat;
	}

	public final void setDoubleFormat(String doubleFormat) {
		this.doubleFormat = doubleFormat;
	}

	public final String getIntFormat() {
		return intFormat;
	}

	public final void setIntFormat(String intFormat) {
		this.intFormat = intFormat;
	}

	public final String getLongFormat() {
		return longFormat;
	}

	public final void setLongFormat(String longFormat) {
		this.longFormat = longFormat;
	}

	/**
	 * Shows fixStringToByteLength cutting ten characters to 12 UTF-8 bytes, then prints the
	 * encoded length of a two-character string and of a space in several charsets.
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		DataElementFormatter formatter = new DataElementFormatter("UTF-8");

		System.out.println((new String(formatter.fixStringToByteLength("远山示范企业集团样例", 12, "UTF-8"), "UTF-8")));

		System.out.println("\"中国\".getBytes(\"UTF-8\")的长度:" + "中国".getBytes("UTF-8").length);
		System.out.println("\"中国\".getBytes(\"gb2312\")的长度:" + "中国".getBytes("gb2312").length);
		System.out.println("\"中国\".getBytes(\"GBK\")的长度:" + "中国".getBytes("GBK").length);
		System.out.println("\"中国\".getBytes(\"gb18030\")的长度:" + "中国".getBytes("gb18030").length);

		System.out.println("空格.getBytes(\"UTF-8\")的长度:" + " ".getBytes("UTF-8").length);
		System.out.println("空格.getBytes(\"gb2312\")的长度:" + " ".getBytes("gb2312").length);
		System.out.println("空格.getBytes(\"GBK\")的长度:" + " ".getBytes("GBK").length);
		System.out.println("空格.getBytes(\"gb18030\")的长度:" + " ".getBytes("gb18030").length);

	}
}
