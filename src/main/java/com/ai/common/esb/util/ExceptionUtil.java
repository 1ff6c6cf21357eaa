/*
 * Two ways to report a failed service call: dealException logs it and returns a map of errorCode
 * and errorMessage, and throwCsfBusiException wraps it in a CsfException with the
 * business-execution error code.
 */
package com.ai.common.esb.util;

import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.common.i18n.BusinessException;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Turns an exception into what the caller receives: an error map for ESB, a CsfException otherwise.
 */
public class ExceptionUtil {
	private static Log log = LogFactory.getLog(ExceptionUtil.class);

	public static Map dealException(Exception e, String serviceCode) {
		log.error("服务 " + serviceCode + " 调用异常", e);
		Map<String, Object> errMap = new HashMap<String, Object>();
		// A BusinessException keeps its own code; any other exception gives its class name, such
		// as java.lang.IllegalStateException.
		errMap.put("errorCode", e instanceof BusinessException ? ((BusinessException) e).getCode() : e.getClass().getName());
		errMap.put("errorMessage", e.getMessage());
		return errMap;
	}

	public static void throwCsfBusiException(Exception e, String serviceCode) throws CsfException {
		throw new CsfException(CsfError.BUSINESS_EXECUTE_EXCEPTION.code(), e.getMessage(), e);
	}
}
