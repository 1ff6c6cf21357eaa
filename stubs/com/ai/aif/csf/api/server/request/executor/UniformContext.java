// Stand-in for the service framework's UniformContext: one request and its response.
package com.ai.aif.csf.api.server.request.executor;

import java.util.Map;

public class UniformContext {
	private String serviceCode;
	private Map busiParam;
	private Map sysParam;
	private Object response;

	public UniformContext(String serviceCode, Map busiParam, Map sysParam) {
		this.serviceCode = serviceCode;
		this.busiParam = busiParam;
		this.sysParam = sysParam;
	}

	public String getServiceCode() {
		return serviceCode;
	}

	public Map getBusiParam() {
		return busiParam;
	}

	public Map getSysParam() {
		return sysParam;
	}

	public Object getResponse() {
		return response;
	}

	public void setResponse(Object response) {
		this.response = response;
	}
}
