package com.velvora.oti.packer;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.lang.DataElement;
import com.velvora.are.log.Log;

/**
 * 扁平结构的报文打包解包器抽象
 *
 */
public abstract class  FlatMessagePacker implements  MessagePacker{
	
	/**
	 * Fixed length is the default. A null flag or null split means that separator is neither
	 * written nor searched for.
	 */
	private boolean fixLength = true;
	
	/**
	 * When set, this string is placed between fields when packing and used to split fields when
	 * unpacking. The split bytes count toward the fixed lengths in ByteArrayPacker.
	 */
	private String fieldSplit = null;
	
	/**
	 * Default formats that every field uses unless the field has its own "format" property.
	 */
	private String dateFormat = "yyyyMMdd";
	
	private String doubleFormat = "0.00";
	
	private String intFormat = "0";
	
	private String longFormat =  "0";
	
	/**
	 * Flag strings are encoded with the send encoding when packing and with the return encoding
	 * when unpacking.
	 */
	private String recordEndFlag = null;
	
	private String headerEndFlag = null;
	
	private String bodyEndFlag = null;
	
	private String  tailEndFlag = null;
	
	private String messageEndFlag = null;
	
	protected Log logger = ARE.getLog("com.velvora.oti");
	/**
	 * 获得fixLength.
	 * @return fixLength The fixLength to get.
	 */
	public final boolean isFixLength() {
		return fixLength;
	}
	/**
	 * 设置 fixLength.
	 * @param fixLength The fixLength to set.
	 */
	public final void setFixLength(boolean fixLength) {
		this.fixLength = fixLength;
	}
	/**
	 * 获得fieldSplit.
	 * @return fieldSplit The fieldSplit to get.
	 */
	public final String getFieldSplit() {
		return fieldSplit;
	}
	/**
	 * 设置 fieldSplit.
	 * @param fieldSplit The fieldSplit to set.
	 */
	public final void setFieldSplit(String fieldSplit) {
		this.fieldSplit = fieldSplit;
	}
	/**
	 * 获得dateFormat.
	 * @return dateFormat The dateFormat to get.
	 */
	public final String getDateFormat() {
		return dateFormat;
	}
	/**
	 * 设置 dateFormat.
	 * @param dateFormat The dateFormat to set.
	 */
	public final void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
	/**
	 * 获得doubleFormat.
	 * @return doubleFormat The doubleFormat to get.
	 */
	public String getDoubleFormat() {
		return doubleFormat;
	}
	/**
	 * 设置 doubleFormat.
	 * @param doubleFormat The doubleFormat to set.
	 */
	public void setDoubleFormat(String doubleFormat) {
		this.doubleFormat = doubleFormat;
	}
	/**
	 * 获得intFormat.
	 * @return intFormat The intFormat to get.
	 */
	public String getIntFormat() {
		return intFormat;
	}
	/**
	 * 设置 intFormat.
	 * @param intFormat The intFormat to set.
	 */
	public void setIntFormat(String intFormat) {
		this.intFormat = intFormat;
	}
	/**
	 * @param longFormat The longFormat to set.
	 */
	public void setLongFormat(String longFormat) {
		this.longFormat = longFormat;
	}
	
	public String getLongFormat(){
		return longFormat;
	}
	/**
	 * 获得recordEndFlag.
	 * @return recordEndFlag The recordEndFlag to get.
	 */
	public final String getRecordEndFlag() {
		return recordEndFlag;
	}
	/**
	 * 设置 recordEndFlag.
	 * @param recordEndFlag The recordEndFlag to set.
	 */
	public final void setRecordEndFlag(String recordEndFlag) {
		this.recordEndFlag = recordEndFlag;
	}
	/**
	 * 获得headerEndFlag.
	 * @return headerEndFlag The headerEndFlag to get.
	 */
	public final String getHeaderEndFlag() {
		return headerEndFlag;
	}
	/**
	 * 设置 headerEndFlag.
	 * @param headerEndFlag The headerEndFlag to set.
	 */
	public final void setHeaderEndFlag(String headerEndFlag) {
		this.headerEndFlag = headerEndFlag;
	}
	/**
	 * 获得bodyEndFlag.
	 * @return bodyEndFlag The bodyEndFlag to get.
	 */
	public final String getBodyEndFlag() {
		return bodyEndFlag;
	}
	/**
	 * 设置 bodyEndFlag.
	 * @param bodyEndFlag The bodyEndFlag to set.
	 */
	public final void setBodyEndFlag(String bodyEndFlag) {
		this.bodyEndFlag = bodyEndFlag;
	}
	/**
	 * 获得tailEndFlag.
	 * @return tailEndFlag The tailEndFlag to get.
	 */
	public final String getTailEndFlag() {
		return tailEndFlag;
	}
	/**
	 * 设置 tailEndFlag.
	 * @param tailEndFlag The tailEndFlag to set.
	 */
	public final void setTailEndFlag(String tailEndFlag) {
		this.tailEndFlag = tailEndFlag;
	}
	/**
	 * 获得messageEndFlag.
	 * @return messageEndFlag The messageEndFlag to get.
	 */
	public final String getMessageEndFlag() {
		return messageEndFlag;
	}
	/**
	 * 设置 messageEndFlag.
	 * @param messageEndFlag The messageEndFlag to set.
	 */
	public final void setMessageEndFlag(String messageEndFlag) {
		this.messageEndFlag = messageEndFlag;
	}
	/**
	 * 获得BizObjectClass结构多对应的报文长度，不包括拼接字符串，扁平结构报文打包解包器处理定长时需要使用这个信息。
	 * @param boClass BizObjectClass对象
	 * @return 长度
	 */
	protected int getBizObjectLength(BizObjectClass boClass){
		// Sums only the declared field lengths. Flags and splits are not included, so an object
		// with fields of 8 and 12 gives 20.
		int l = 0;
		DataElement[] de = boClass.getAttributes();
		for (int count=0;count<de.length;count++)
			l+=de[count].getLength();
		return l;
	}
		


}
