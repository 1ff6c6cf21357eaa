package com.ai.common.csf.consistency.bean;

/**
 * Result of the idempotence lookup: the stored response, or a select error.
 */
public class IdempotenceDateHolder {
	private Object returnValue;
	private boolean selectError;

	/**
	 * selectError true always comes with a null value. A missing row gives no holder at all.
	 */
	public IdempotenceDateHolder(Object returnValue, boolean selectError) {
		this.returnValue = returnValue;
		this.selectError = selectError;
	}

	public Object getReturnValue() {
		return returnValue;
	}

	public boolean isSelectError() {
		return selectError;
	}
}
