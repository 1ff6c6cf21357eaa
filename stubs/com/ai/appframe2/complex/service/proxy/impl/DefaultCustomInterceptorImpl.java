// Stand-in for the application framework's DefaultCustomInterceptorImpl: service-proxy hooks that do nothing.
package com.ai.appframe2.complex.service.proxy.impl;

import java.util.HashMap;

public class DefaultCustomInterceptorImpl {
	public void beforeInterceptor(Object instance, String methodName, Object[] args) throws Exception {
	}

	public void afterInterceptor(Object instance, String methodName, Object[] args) throws Exception {
	}

	public void exceptionInterceptor(Object instance, String methodName, Object[] args, Throwable exception)
			throws Exception {
	}

	public void init(HashMap map) throws Exception {
	}
}
