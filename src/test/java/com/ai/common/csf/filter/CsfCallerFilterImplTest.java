/*
 * Checks the caller filter's error handling for a failing call to ORDER_PAY. A service caller gets
 * a CsfException with the business-execution code whose causes include a BusinessException
 * COMMS00000001 naming the service and the original cause. An ESB caller gets an error map as the
 * response and TempInfo is cleared. An exception other than CsfException passes through unchanged,
 * and a BusinessException keeps its own code.
 */
package com.ai.common.csf.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.common.esb.util.TempInfo;
import com.ai.common.i18n.BusinessException;

import java.util.Map;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.junit.Test;

public class CsfCallerFilterImplTest {

	/**
	 * The business call sets the ESB mark itself before throwing, as an ESB-facing service does.
	 */
	private static UniformContext call(boolean esb, CsfException thrown) throws CsfException {
		return FilterChain.call("ORDER_PAY", null, c -> {
			TempInfo.getTempInfo().setIsEsbService(esb);
			throw thrown;
		}, new CsfCallerFilterImpl());
	}

	@Test
	public void frameworkErrorReachesServiceCallerAsBusinessError() {
		try {
			call(false, new CsfException(CsfError.COMMON_ERROR_CODE.code(), "框架错误", new IllegalStateException("连接超时")));
			fail();
		} catch (CsfException e) {
			assertEquals(CsfError.BUSINESS_EXECUTE_EXCEPTION.code(), e.getExceptionCode());
			Throwable[] causes = ExceptionUtils.getThrowables(e);
			// The BusinessException can sit anywhere in the cause chain, so it is found by type.
			BusinessException busi = (BusinessException) causes[ExceptionUtils.indexOfType(e, BusinessException.class)];
			assertEquals("COMMS00000001", busi.getCode());
			assertTrue(busi.getMessage(), busi.getMessage().contains("ORDER_PAY") && busi.getMessage().contains("连接超时"));
		}
	}

	@Test(expected = IllegalStateException.class)
	public void otherExceptionReachesTheCaller() throws Exception {
		FilterChain.call("ORDER_PAY", null, c -> {
			throw new IllegalStateException("状态错误");
		}, new CsfCallerFilterImpl());
	}

	@Test
	public void esbCallerGetsErrorMapAndTempInfoIsCleared() throws Exception {
		Map errMap = (Map) call(true, new CsfException(CsfError.COMMON_ERROR_CODE.code(), "框架错误", null)).getResponse();
		assertEquals("COMMS00000001", errMap.get("errorCode"));
		assertTrue((String) errMap.get("errorMessage"), ((String) errMap.get("errorMessage")).contains("框架错误"));
		// TempInfo was cleared after the call, so a fresh empty one comes back here.
		assertFalse(TempInfo.getTempInfo().getIsEsbService());
		assertNull(TempInfo.getTempInfo().getServiceCode());
	}

	@Test
	public void businessExceptionKeepsItsOwnCode() throws Exception {
		BusinessException own = new BusinessException("ORDER0001", new Object[0]);
		Map errMap = (Map) call(true, new CsfException(CsfError.BUSINESS_EXECUTE_EXCEPTION.code(), own.getMessage(), own))
				.getResponse();
		assertEquals("ORDER0001", errMap.get("errorCode"));
		// The message equals the code, which BusinessException uses when messages.properties has
		// no entry for it.
		assertEquals("ORDER0001", errMap.get("errorMessage"));
	}
}
