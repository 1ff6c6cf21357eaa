/*
 * Checks how the region selector picks a thread-pool key from the request's userInfo, given as a
 * plain map or a built user object. A listed bill-id segment wins first. Then come REGION_ID,
 * REGIONCODE and opRegionCode in that order, each only when its value is in the region set. No
 * region information gives 000.
 */
package com.ai.common.csf.threadpool.region;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ai.aif.csf.executor.request.utils.UserInfoUtils;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ThreadPoolSelectorByRegionTest {
	private ThreadPoolSelectorByRegion selector = new ThreadPoolSelectorByRegion();

	private String select(Object userInfo) {
		Map<String, Object> sysParam = new HashMap<String, Object>();
		sysParam.put("userInfo", userInfo);
		return selector.select("ORDER_CREATE", new HashMap<String, Object>(), sysParam);
	}

	private static Map<String, Object> user(String... keyValues) {
		Map<String, Object> user = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			user.put(keyValues[i], keyValues[i + 1]);
		}
		return user;
	}

	@Test
	public void listedBillIdSegmentWinsOverRegionId() {
		// The bill id's segment gives 574, which overrides REGION_ID 571.
		Map<String, Object> user = user("billId", "13905741234", "REGION_ID", "571");
		assertEquals("574", select(UserInfoUtils.constructUserInfoFromMap(user)));
		assertEquals("574", select(user));
	}

	@Test
	public void regionFieldsCountOnlyWithinTheRegionSet() {
		assertEquals("572", select(user("REGION_ID", "572", "REGIONCODE", "573", "opRegionCode", "579")));
		assertEquals("573", select(user("REGIONCODE", "573", "opRegionCode", "579")));
		// 999 is outside the region set, so the selector falls through to opRegionCode 579.
		assertEquals("579", select(user("REGION_ID", "999", "opRegionCode", "579")));
	}

	@Test
	public void withoutRegionInformationTheDefaultPool() {
		assertEquals("000", select(null));
		// A bill id shorter than seven characters has no segment to look up.
		assertEquals("000", select(user("billId", "13905")));
	}

	@Test
	public void keyMatchesAPoolExpressionThatListsIt() {
		assertTrue(selector.provideFunc().match("571", "570,571"));
		assertFalse(selector.provideFunc().match("579", "570,571"));
	}
}
