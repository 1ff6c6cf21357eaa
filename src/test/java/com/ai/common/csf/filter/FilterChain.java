package com.ai.common.csf.filter;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filter.IFilter;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfException;

import java.util.HashMap;
import java.util.Map;

/**
 * The service framework's part: runs the filters in order, then the business call. One per request.
 */
public class FilterChain implements IFilterChain {
	private IFilter[] filters;
	private IFilterChain business;
	/**
	 * Index of the next filter. Each doFilter advances it, so a chain serves only one request.
	 */
	private int next = 0;

	public FilterChain(IFilterChain business, IFilter... filters) {
		this.business = business;
		this.filters = filters;
	}

	/**
	 * One request through the filters to the business call, with busiCallCode in its sysParam.
	 */
	public static UniformContext call(String serviceCode, String busiCallCode, IFilterChain business,
			IFilter... filters) throws CsfException {
		Map<String, Object> sysParam = new HashMap<String, Object>();
		sysParam.put("busiCallCode", busiCallCode);
		UniformContext requestContext = new UniformContext(serviceCode, new HashMap<String, Object>(), sysParam);
		new FilterChain(business, filters).doFilter(requestContext);
		return requestContext;
	}

	public void doFilter(UniformContext requestContext) throws CsfException {
		// A filter that does not call doFilter on this chain stops the request before the business
		// call.
		if (next < filters.length) {
			filters[next++].doFilter(requestContext, this);
		} else {
			// After the last filter, the business call runs with the same request context.
			business.doFilter(requestContext);
		}
	}
}
