// Stand-in for the service framework's IFilter: one step of the server's filter chain.
package com.ai.aif.csf.api.server.request.filter;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfException;

public interface IFilter {
	void doFilter(UniformContext requestContext, IFilterChain chain) throws CsfException;
}
