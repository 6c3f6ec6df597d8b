/*
 * Stand-in for the ARE platform's JBO manager (the code maker's runtime, not served anywhere).
 */
package com.velvora.are.jbo;

public class BizObjectManager {
	private BizObjectClass bizObjectClass;

	BizObjectManager(BizObjectClass bizObjectClass) {
		this.bizObjectClass = bizObjectClass;
	}

	public BizObject newObject() {
		return new BizObject(bizObjectClass);
	}

	/** @param jboql 查询条件，作为SQL的where条件在类的表上执行 */
	public BizObjectQuery createQuery(String jboql) {
		return new BizObjectQuery(bizObjectClass, jboql);
	}
}
