/*
 * Checks the service-proxy interceptor. A failing method is recorded under its simple class name
 * and method name joined by an underscore, with the arguments as in-params and the innermost
 * cause's text as error, and the thread's context is cleared afterwards. A nested call started on
 * the same thread while an outer one is active records nothing and leaves the outer context in
 * place.
 */
package com.ai.common.csf.consistency.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ai.common.csf.consistency.ConsistencyRows;
import com.ai.common.csf.consistency.CsfServerIdemHandler;
import com.ai.common.csf.consistency.bean.ConsistencyContext;

import java.sql.SQLException;
import java.util.Arrays;

import org.junit.Test;

public class BusiConsistencyInterceptorTest {
	/**
	 * Only the simple name OrderSV matters here, as the first part of the record's service code.
	 */
	static class OrderSV {
	}

	private OrderSV sv = new OrderSV();

	@Test
	public void failingMethodIsRecordedUnderClassAndMethodName() throws Exception {
		Object[] args = { "order-9" };
		BusiConsistencyInterceptor interceptor = new BusiConsistencyInterceptor();
		interceptor.beforeInterceptor(sv, "save", args);
		interceptor.exceptionInterceptor(sv, "save", args, new IllegalStateException("保存失败", new SQLException("库存不足")));
		assertNull(CsfServerIdemHandler.instance().getConsistencyContext());
		Object[] row = ConsistencyRows.waitFor("OrderSV_save");
		assertEquals(Arrays.asList("order-9"), row[2]);
		// The root SQLException is the recorded error, not the wrapping IllegalStateException.
		assertEquals(new SQLException("库存不足").toString(), row[3]);
	}

	@Test
	public void nestedCallRecordsNothingAndKeepsTheOuterContext() throws Exception {
		BusiConsistencyInterceptor outer = new BusiConsistencyInterceptor();
		outer.beforeInterceptor(sv, "submit", null);
		ConsistencyContext context = CsfServerIdemHandler.instance().getConsistencyContext();
		BusiConsistencyInterceptor inner = new BusiConsistencyInterceptor();
		inner.beforeInterceptor(sv, "check", null);
		inner.exceptionInterceptor(sv, "check", null, new IllegalStateException("校验失败"));
		// The inner call's failure left the outer context on the thread.
		assertSame(context, CsfServerIdemHandler.instance().getConsistencyContext());
		outer.exceptionInterceptor(sv, "submit", null, new IllegalStateException("提交失败"));
		// One saving thread writes in queue order, so an inner row would stand before the outer one.
		assertEquals(new IllegalStateException("提交失败").toString(), ConsistencyRows.waitFor("OrderSV_submit")[3]);
		for (Object[] row : ConsistencyRows.read()) {
			assertNotEquals("OrderSV_check", row[0]);
		}
	}
}
