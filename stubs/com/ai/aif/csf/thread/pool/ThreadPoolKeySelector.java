// Stand-in for the service framework's ThreadPoolKeySelector: picks a thread pool key for a call.
package com.ai.aif.csf.thread.pool;

import java.util.Map;

public interface ThreadPoolKeySelector {
	String select(String serviceCode, Map busiParam, Map sysParam);

	ExpressionFunc provideFunc();

	interface ExpressionFunc {
		boolean match(String input, String expression);
	}

	abstract class AbstractThreadPoolKeySelector implements ThreadPoolKeySelector {
	}
}
