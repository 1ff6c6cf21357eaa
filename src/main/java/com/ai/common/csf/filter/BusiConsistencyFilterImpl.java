/*
 * Wraps each CSF server call with idempotence and consistency handling through the shared
 * CsfServerIdemHandler instance. Before the business chain runs, the handler's context is set up
 * from the request and decides which of the two records this call needs, and a stored idempotent
 * result can end the call early. If the chain throws, consistency data is saved and the error is
 * rethrown as a CsfException. If the chain succeeds, the response is saved as idempotence data.
 * After the chain the handler context is cleared in both outcomes, and failures inside the handler
 * are logged rather than allowed to fail the call.
 */
package com.ai.common.csf.filter;

import com.ai.aif.csf.api.server.request.executor.UniformContext;
import com.ai.aif.csf.api.server.request.filter.IFilter;
import com.ai.aif.csf.api.server.request.filterchain.IFilterChain;
import com.ai.aif.csf.common.exception.CsfError;
import com.ai.aif.csf.common.exception.CsfException;
import com.ai.appframe2.common.SessionManager;
import com.ai.common.csf.consistency.CsfServerIdemHandler;
import com.ai.common.csf.consistency.bean.ConsistencyContext;
import com.ai.common.csf.consistency.bean.IdempotenceDateHolder;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BusiConsistencyFilterImpl implements IFilter {

	private static Log log = LogFactory.getLog(BusiConsistencyFilterImpl.class);

	/**
	 * 流程
	 * 1 判断有没有开启幂等
	 * 2 判断有没开启一致性
	 * 3 如果都没有开启,直接调用业务方法
	 * 4 幂等则返回内容
	 * 5 调用业务方法的try起, catch一致性, 进行保存
	 * 6 幂等这里保存, 最后清理上下文
	 */

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void doFilter(UniformContext requestContext, IFilterChain chain) throws CsfException {

		try {
			// 初始化相关参数
			CsfServerIdemHandler csfInde = CsfServerIdemHandler.instance();
			// The context is built from the request first; decideNeedRecord then returns it, and a
			// null result is treated below as both flags off.
			csfInde.initConsistencyContext(requestContext);
			ConsistencyContext cContext = csfInde.decideNeedRecord();

			if (log.isDebugEnabled()) {
				log.debug("是否开启等幂性 : " + (cContext != null ? cContext.isRecordIdempotence() : false));
				log.debug("是否开启一致性 : " + (cContext != null ? cContext.isRecordUniFormity() : false));
			}

			if (cContext != null && (cContext.isRecordIdempotence() || cContext.isRecordUniFormity())) {
				// The business call code is taken, keyed by the current session user, only when at
				// least one of the two records is on.
				csfInde.tryToAcceptBusiCallCode(SessionManager.getUser());
			}

			// 当需要作等幂性的时候, 有已保存的结果时返回幂等的结果
			if (cContext != null && cContext.isRecordIdempotence()) {
				IdempotenceDateHolder returnObj = csfInde.checkIdempotenceDate();
				// A holder flagged with a select error is ignored, so a failed lookup runs the
				// business call normally instead of returning a bad result.
				if (returnObj != null && !returnObj.isSelectError()) {
					requestContext.setResponse(returnObj.getReturnValue());
					log.info("触发等幂性, 直接返回.");
					return;
				}
			}
		} catch (Throwable t) {
			// Any failure in the setup above is only logged; the business chain still runs below.
			ConsistencyContext cContext = CsfServerIdemHandler.instance().getConsistencyContext();
			StringBuilder errorInfo = new StringBuilder();
			errorInfo.append("等幂性操作失败, 属于不可控错误, 请等幂性开发人员查看.");
			errorInfo.append("传入的BusiCallCode:" + (cContext == null ? "" : cContext.getBusiCallCode()));
			errorInfo.append("上下文中的regionId:" + (cContext == null ? "" : cContext.getRegionId()));
			errorInfo.append("上下文中的timestamp:" + (cContext == null ? "" : cContext.getTime()));
			errorInfo.append(",完整信息 : " + cContext);
			log.error(errorInfo.toString(), t);
		}

		try {
			chain.doFilter(requestContext);
		} catch (Throwable t) {
			/** 
			 *    记录一致性数据
			 */
			try {
				ConsistencyContext cContext = CsfServerIdemHandler.instance().getConsistencyContext();
				if (log.isDebugEnabled()) {
					log.debug("是否开启一致性 : " + (cContext != null ? cContext.isRecordUniFormity() : false));
				}
				if (cContext != null && cContext.isRecordUniFormity()) {
					CsfServerIdemHandler.instance().saveUniFormityData(t);
				}
			} catch (Throwable saveEx) {
				ConsistencyContext cContext = CsfServerIdemHandler.instance().getConsistencyContext();
				log.error("一致性操作失败, 属于不可控错误, 请一致性开发人员查看. 完整信息: " + cContext, saveEx);
			} finally {
				// Clearing here means the context is removed even when the chain throws, because
				// that path leaves the method before the final block.
				try {
					CsfServerIdemHandler.instance().clearConsistencyContext();
				} catch (Throwable clearEx) {

				}
			}

			// A CsfException from the chain keeps its own code; anything else is wrapped with
			// COMMON_ERROR_CODE and the original as cause.
			if (t instanceof CsfException) {
				throw (CsfException) t;
			}
			throw new CsfException(CsfError.COMMON_ERROR_CODE.code(), "业务一致性拦截器侧未能控制的错误", t);
		}

		/** 
		 *    记录等幂性数据
		 */
		try {
			ConsistencyContext cContext = CsfServerIdemHandler.instance().getConsistencyContext();
			if (cContext != null && cContext.isRecordIdempotence()) {
				// The response is copied into the context only after the chain, so that
				// saveIdempotenceData stores what this call actually returned.
				cContext.setResponse(requestContext.getResponse());
				CsfServerIdemHandler.instance().saveIdempotenceData(SessionManager.getUser());
			}
		} catch (Throwable t) {
			ConsistencyContext cContext = CsfServerIdemHandler.instance().getConsistencyContext();
			log.error("等幂性保存数据失败. 完整信息: " + cContext, t);
		} finally {
			try {
				CsfServerIdemHandler.instance().clearConsistencyContext();
			} catch (Throwable clearEx) {

			}
		}
	}
}
