/*
 * Holds a list of records of one object class, capped at maxSize. createObject builds each new
 * record from the stored class and refuses once the cap is reached; addAllObjects appends given
 * records without checking the cap.
 */
package com.velvora.oti;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;

import java.util.ArrayList;

/**
 * <p>
 * Description: 交易报文体，由同一业务对象类的多条记录组成
 * </p>
 */
public class TXMessageBody {
	private BizObjectClass bizObjectClass;

	/** 最大记录数，小于等于0时不限制 */
	private int maxSize;

	private ArrayList objects = new ArrayList();

	public TXMessageBody(BizObjectClass bizObjectClass, int maxSize) {
		this.bizObjectClass = bizObjectClass;
		this.maxSize = maxSize;
	}

	public final BizObjectClass getBizObjectClass() {
		return bizObjectClass;
	}

	public final int getMaxSize() {
		return maxSize;
	}

	public int size() {
		return objects.size();
	}

	public BizObject getObject(int index) {
		if (index < 0 || index >= objects.size())
			return null;
		return (BizObject) objects.get(index);
	}

	/**
	 * 创建一条新记录并加入报文体
	 * 
	 * @return 新记录，报文体已满时返回null
	 */
	public BizObject createObject() {
		// For example, with maxSize 3 and three records, this returns null.
		if (maxSize > 0 && objects.size() >= maxSize)
			return null;
		BizObject bo = new BizObject(bizObjectClass);
		objects.add(bo);
		return bo;
	}

	public void removeAllObjects() {
		objects.clear();
	}

	public void addAllObjects(BizObject[] bos) {
		for (int i = 0; i < bos.length; i++)
			objects.add(bos[i]);
	}
}
