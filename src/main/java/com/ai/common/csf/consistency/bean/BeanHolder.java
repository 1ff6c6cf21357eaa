/*
 * Pairs a call's ConsistencyContext with its failure text, which may be null; saveUniFormityData
 * queues it and PersistenceThread turns it into one CSF_CONSISTENCY row.
 */
package com.ai.common.csf.consistency.bean;

/**
 * One consistency record waiting in the PersistenceHandler queue.
 */
public class BeanHolder {
	private ConsistencyContext context;
	private String errorInfo;

	public BeanHolder(ConsistencyContext context, String errorInfo) {
		this.context = context;
		this.errorInfo = errorInfo;
	}

	public ConsistencyContext getContext() {
		return context;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String toString() {
		return "BeanHolder[context=" + context + ", errorInfo=" + errorInfo + "]";
	}
}
