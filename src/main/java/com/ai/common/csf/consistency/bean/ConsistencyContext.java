/*
 * Mutable state for one service call, filled step by step: CsfServerIdemHandler sets the service
 * code, in-params, call code, region, time and record flags, and the response is kept for
 * idempotent replay. PersistenceThread later reads the same object on its own thread to write a
 * consistency row. The class has no synchronization.
 */
package com.ai.common.csf.consistency.bean;

import java.sql.Timestamp;
import java.util.List;

/**
 * One call's idempotence and consistency state, held per thread by CsfServerIdemHandler.
 */
public class ConsistencyContext {
	private String serviceCode;
	private boolean firstRequest;
	/**
	 * Serialized as a whole into IN_PARAMS, so the list and every element must be Serializable for
	 * that insert to succeed.
	 */
	private List<Object> inParamInstances;
	/**
	 * Set by decideNeedRecord from idempotence.services.
	 */
	private boolean recordIdempotence;
	/**
	 * Set by decideNeedRecord from consistency.services.
	 */
	private boolean recordUniFormity;
	// True when busiCallCode was generated for this call rather than sent by the caller.
	private boolean thisGenerate;
	// True when the service lists decide the two record flags.
	private boolean needJudgeInterfaceType;
	/**
	 * With serviceCode, identifies a stored response in CSF_IDEMPOTENCE.
	 */
	private String busiCallCode;
	/**
	 * Written as REGION_ID; tryToAcceptBusiCallCode fills it from the user only while it is null.
	 */
	private String regionId;
	/**
	 * Set by initConsistencyContext and written as CREATE_TIME in both tables.
	 */
	private Timestamp time;
	private Object response;

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public void setFirstRequest(boolean firstRequest) {
		this.firstRequest = firstRequest;
	}

	public List<Object> getInParamInstances() {
		return inParamInstances;
	}

	public void setInParamInstances(List<Object> inParamInstances) {
		this.inParamInstances = inParamInstances;
	}

	public boolean isRecordIdempotence() {
		return recordIdempotence;
	}

	public void setRecordIdempotence(boolean recordIdempotence) {
		this.recordIdempotence = recordIdempotence;
	}

	public boolean isRecordUniFormity() {
		return recordUniFormity;
	}

	public void setRecordUniFormity(boolean recordUniFormity) {
		this.recordUniFormity = recordUniFormity;
	}

	public boolean isThisGenerate() {
		return thisGenerate;
	}

	public void setThisGenerate(boolean thisGenerate) {
		this.thisGenerate = thisGenerate;
	}

	public boolean isNeedJudgeInterfaceType() {
		return needJudgeInterfaceType;
	}

	public void setNeedJudgeInterfaceType(boolean needJudgeInterfaceType) {
		this.needJudgeInterfaceType = needJudgeInterfaceType;
	}

	public String getBusiCallCode() {
		return busiCallCode;
	}

	public void setBusiCallCode(String busiCallCode) {
		this.busiCallCode = busiCallCode;
	}

	public String getRegionId() {
		return regionId;
	}

	public void setRegionId(String regionId) {
		this.regionId = regionId;
	}

	public Timestamp getTime() {
		return time;
	}

	public void setTime(Timestamp time) {
		this.time = time;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}

	/**
	 * Printed in log lines, so its length follows the toString of the response and in-params.
	 */
	public String toString() {
		return "ConsistencyContext[serviceCode=" + serviceCode + ", firstRequest=" + firstRequest
				+ ", inParamInstances=" + inParamInstances + ", recordIdempotence=" + recordIdempotence
				+ ", recordUniFormity=" + recordUniFormity + ", thisGenerate=" + thisGenerate
				+ ", needJudgeInterfaceType=" + needJudgeInterfaceType + ", busiCallCode=" + busiCallCode
				+ ", regionId=" + regionId + ", time=" + time + ", response=" + response + "]";
	}
}
