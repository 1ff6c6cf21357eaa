/*
 * Checks the consistency filter on its own. A repeated busi call code replays the stored response
 * without running the business call again, and calls with no code always run. A failing call is
 * rethrown as a CsfException with the common error code and queued as a consistency row with its
 * call code and error text.
 */
package com.ai.common.csf.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.common.csf.consistency.ConsistencyRows;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class BusiConsistencyFilterImplTest {

	private static UniformContext call(String serviceCode, String busiCallCode, IFilterChain business)
			throws CsfException {
		return FilterChain.call(serviceCode, busiCallCode, business, new BusiConsistencyFilterImpl());
	}

	@Test
	public void repeatedBusiCallCodeReplaysTheStoredResponse() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		IFilterChain business = c -> c.setResponse("order-" + runs.incrementAndGet());
		assertEquals("order-1", call("ORDER_CREATE", "BC-1", business).getResponse());
		// Same service and code as the first call, so the stored order-1 comes back and runs stays
		// at 1.
		assertEquals("order-1", call("ORDER_CREATE", "BC-1", business).getResponse());
		assertEquals(1, runs.get());
		// Without a busiCallCode every call runs.
		assertEquals("order-2", call("ORDER_CREATE", null, business).getResponse());
		assertEquals("order-3", call("ORDER_CREATE", null, business).getResponse());
	}

	@Test
	public void failingCallIsWrappedAndRecorded() throws Exception {
		try {
			call("ORDER_PAY", "BC-2", c -> {
				throw new IllegalStateException("余额不足");
			});
			fail();
		} catch (CsfException e) {
			assertEquals(CsfError.COMMON_ERROR_CODE.code(), e.getExceptionCode());
		}
		Object[] row = ConsistencyRows.waitFor("ORDER_PAY");
		assertEquals("BC-2", row[1]);
		assertEquals(new IllegalStateException("余额不足").toString(), row[3]);
	}
}
