// Stand-in for the service framework's CsfException: an error with its code.
package com.ai.aif.csf.common.exception;

import java.text.MessageFormat;

public class CsfException extends Exception {
	private final String exceptionCode;

	public CsfException(String code, String message, Throwable cause) {
		super(message, cause);
		this.exceptionCode = code;
	}

	public CsfException(CsfError error, Object[] params, Throwable cause) {
		this(error.code(), MessageFormat.format(error.pattern, params), cause);
	}

	public String getExceptionCode() {
		return exceptionCode;
	}
}
