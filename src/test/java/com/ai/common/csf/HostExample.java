/*
 * Runnable walk-through that drives the plug-ins as their hosts would and prints what comes out.
 * It sets a session user with region 571 and sends calls through the filter chain to show a
 * replayed response and both failure forms. It routes four kinds of user info to thread-pool keys
 * and tests them against two pool expressions, then runs a failing method under the service proxy
 * and rolls back a remote transaction. Finally it waits for the saving thread's consistency rows
 * and prints them; it needs the database and properties files that CsfServerIdemHandler reads.
 */
package com.ai.common.csf;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.aif.csf.executor.request.utils.UserInfoUtils;
import com.ai.aif.csf.thread.pool.ThreadPoolKeySelector;
import com.ai.appframe2.common.SessionManager;
import com.ai.common.csf.consistency.ConsistencyRows;
import com.ai.common.csf.consistency.executor.BusiConsistencyInterceptor;
import com.ai.common.csf.filter.BusiConsistencyFilterImpl;
import com.ai.common.csf.filter.CsfCallerFilterImpl;
import com.ai.common.csf.filter.FilterChain;
import com.ai.common.csf.threadpool.region.ThreadPoolSelectorByRegion;
import com.ai.common.esb.util.TempInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays the hosts' part for each plug-in: the service framework's filter chain and thread pool
 * routing, the application framework's service proxy, and the scheduler client's remote transaction.
 */
public class HostExample {
	/**
	 * Its save always fails with an SQLException as cause, which gives the proxy a failure to
	 * record.
	 */
	static class OrderSV {
		void save(String orderId) {
			throw new IllegalStateException("保存订单失败", new SQLException("库存不足: " + orderId));
		}
	}

	/**
	 * Each request passes the caller filter, then the consistency filter, then the business
	 * lambda.
	 */
	private static UniformContext call(String serviceCode, String busiCallCode, IFilterChain business)
			throws CsfException {
		return FilterChain.call(serviceCode, busiCallCode, business, new CsfCallerFilterImpl(),
				new BusiConsistencyFilterImpl());
	}

	private static Map<String, Object> user(String key, String value) {
		Map<String, Object> user = new HashMap<String, Object>();
		user.put(key, value);
		return user;
	}

	public static void main(String[] args) throws Exception {
		SessionManager.setUser(UserInfoUtils.constructUserInfoFromMap(user("REGION_ID", "571")));

		// 1. The filter chain: idempotent replay, then a failing call for a service and an ESB caller.
		AtomicInteger runs = new AtomicInteger();
		// Each run bumps the counter, so a replayed response shows that the business call did not
		// run again.
		IFilterChain create = c -> c.setResponse("order-" + runs.incrementAndGet());
		System.out.println("ORDER_CREATE BC-100 first:  " + call("ORDER_CREATE", "BC-100", create).getResponse());
		System.out.println("ORDER_CREATE BC-100 second: " + call("ORDER_CREATE", "BC-100", create).getResponse());
		System.out.println("business call ran " + runs.get() + " time(s)");
		try {
			// Without the ESB mark, the failure reaches this caller as a thrown CsfException.
			call("ORDER_PAY", "BC-200", c -> {
				throw new IllegalStateException("余额不足");
			});
		} catch (CsfException e) {
			System.out.println("service caller got CsfException " + e.getExceptionCode() + ": " + e.getMessage());
		}
		Object errMap = call("ORDER_PAY", "BC-201", c -> {
			// Setting the ESB mark inside the business call turns the same failure into an error
			// map returned as the response, not a throw.
			TempInfo.getTempInfo().setIsEsbService(true);
			throw new IllegalStateException("余额不足");
		}).getResponse();
		System.out.println("ESB caller got " + errMap);

		// 2. Thread pool routing by region.
		ThreadPoolSelectorByRegion selector = new ThreadPoolSelectorByRegion();
		ThreadPoolKeySelector.ExpressionFunc func = selector.provideFunc();
		// One user info with only a bill id, one with REGION_ID, one with opRegionCode, and none
		// at all; the null one falls back to pool key 000.
		Object[] userInfos = { user("billId", "13905771234"), user("REGION_ID", "573"), user("opRegionCode", "578"), null };
		for (Object userInfo : userInfos) {
			Map<String, Object> sysParam = new HashMap<String, Object>();
			sysParam.put("userInfo", userInfo);
			String key = selector.select("ORDER_CREATE", new HashMap<String, Object>(), sysParam);
			// match tells whether the key is one of the comma-listed codes, as with 571 against
			// 570,571.
			System.out.println("userInfo " + userInfo + " -> pool key " + key + ", matches 570,571,572,573,574: "
					+ func.match(key, "570,571,572,573,574") + ", matches 575,576,577,578,579,580: "
					+ func.match(key, "575,576,577,578,579,580"));
		}

		// 3. The service proxy around a failing method, and a remote transaction rolled back.
		OrderSV sv = new OrderSV();
		Object[] saveArgs = { "order-9" };
		// Fully qualified because the executor package's BusiConsistencyInterceptor is imported
		// under the same simple name.
		com.ai.common.csf.consistency.proxy.BusiConsistencyInterceptor proxy = new com.ai.common.csf.consistency.proxy.BusiConsistencyInterceptor();
		// The hooks run in this order: before, then after on success or exception on failure.
		proxy.beforeInterceptor(sv, "save", saveArgs);
		try {
			sv.save("order-9");
			proxy.afterInterceptor(sv, "save", saveArgs);
		} catch (Exception e) {
			// The record goes under OrderSV_save with the innermost cause's text, here the
			// SQLException.
			proxy.exceptionInterceptor(sv, "save", saveArgs, e);
		}
		BusiConsistencyInterceptor deal = new BusiConsistencyInterceptor();
		// initTransactional must come first, since it sets the thread context that rollback
		// records and then clears.
		deal.initTransactional();
		// Recorded under ET_TF1 with [a, b] as in-params and the text of the IOException cause.
		deal.rollback("TF1", Arrays.asList("a", "b"), new RuntimeException("远程事务失败", new IOException("超时")));

		// 4. The rows that the saving thread wrote.
		ConsistencyRows.waitFor("ET_TF1");
		for (Object[] row : ConsistencyRows.read()) {
			System.out.println("consistency row: " + Arrays.toString(row));
		}
	}
}
