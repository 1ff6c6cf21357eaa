package com.ai.common.esb.util;

/**
 * This thread's call information, cleared after each call.
 */
public class TempInfo {
	private static ThreadLocal<TempInfo> local = new ThreadLocal<TempInfo>();

	private String serviceCode;

	private boolean isEsbService = false;

	/**
	 * Creates and binds an instance on first use in a thread, so this never returns null.
	 */
	public static TempInfo getTempInfo() {
		TempInfo tempInfo = local.get();
		if (tempInfo == null) {
			tempInfo = new TempInfo();
			local.set(tempInfo);
		}
		return tempInfo;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}

	public boolean getIsEsbService() {
		return isEsbService;
	}

	/**
	 * Called by an ESB-facing service to mark its call.
	 */
	public void setIsEsbService(boolean isEsbService) {
		this.isEsbService = isEsbService;
	}

	/**
	 * Unbinds the instance, so the next getTempInfo on this thread makes a fresh one.
	 */
	public void clear() {
		serviceCode = null;
		isEsbService = false;
		local.remove();
	}
}
