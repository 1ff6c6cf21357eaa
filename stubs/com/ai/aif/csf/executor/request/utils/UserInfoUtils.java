// Stand-in for the service framework's UserInfoUtils: rebuilds a user sent as a Map.
package com.ai.aif.csf.executor.request.utils;

import com.ai.appframe2.privilege.UserInfoInterface;

import java.util.HashMap;
import java.util.Map;

public class UserInfoUtils {
	public static UserInfoInterface constructUserInfoFromMap(Map map) {
		final Map<Object, Object> values = new HashMap<Object, Object>(map);
		return new UserInfoInterface() {
			public Object get(String key) {
				return values.get(key);
			}
		};
	}
}
