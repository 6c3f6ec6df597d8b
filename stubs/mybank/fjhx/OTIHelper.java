/*
 * Stand-in for the bank's OTI helper (the bank's own class, not served anywhere): called members only.
 */
package mybank.fjhx;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.lang.DataElement;

import java.io.UnsupportedEncodingException;

public class OTIHelper {
	/** @return "名称=值;"排列的属性，对象为null时为"NULL" */
	public static String jboToString(BizObject bo) {
		if (bo == null)
			return "NULL";
		StringBuffer sb = new StringBuffer();
		DataElement[] attributes = bo.getAttributes();
		for (int i = 0; i < attributes.length; i++)
			sb.append(attributes[i].getName()).append('=').append(attributes[i].getString()).append(';');
		return sb.toString();
	}

	/** 按encoding把字节转为字符串，编码不支持时使用平台默认编码 */
	public static String bytesToString(byte[] bytes, String encoding) {
		try {
			return new String(bytes, encoding);
		} catch (UnsupportedEncodingException e) {
			return new String(bytes);
		}
	}

	/** 按encoding把字符串转为字节，编码不支持时使用平台默认编码 */
	public static byte[] getBytesFromString(String s, String encoding) {
		try {
			return s.getBytes(encoding);
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
