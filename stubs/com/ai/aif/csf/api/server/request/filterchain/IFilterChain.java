// Stand-in for the service framework's IFilterChain: runs the rest of the chain.
package com.ai.aif.csf.api.server.request.filterchain;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.common.exception.CsfException;

public interface IFilterChain {
	void doFilter(UniformContext requestContext) throws CsfException;
}
