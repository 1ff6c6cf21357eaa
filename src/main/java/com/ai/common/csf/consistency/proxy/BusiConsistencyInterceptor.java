/*
 * Wraps proxied service calls with business consistency tracking: beforeInterceptor opens a
 * ConsistencyContext on CsfServerIdemHandler when none exists, afterInterceptor clears it on
 * success, and exceptionInterceptor saves the exception's root cause as consistency data and then
 * clears the context. The isBegin field ties the hooks together, so the after and exception hooks
 * act only once beforeInterceptor on this instance has created a context. Errors inside the after
 * and exception hooks are logged or swallowed rather than thrown.
 */
package com.ai.common.csf.consistency.proxy;

import com.ai.appframe2.complex.service.proxy.impl.DefaultCustomInterceptorImpl;
import com.ai.common.csf.consistency.CsfServerIdemHandler;
import com.ai.common.csf.consistency.bean.ConsistencyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BusiConsistencyInterceptor extends DefaultCustomInterceptorImpl {
	private static Log log = LogFactory
			.getLog(BusiConsistencyInterceptor.class);

	/**
	 * Set only by beforeInterceptor.
	 */
	private boolean isBegin = false;

	public void afterInterceptor(Object instance, String methodName,
			Object[] args) throws Exception {
		if (isBegin) {
			try {
				log.error("调动成功, 不需要记录业务一致性信息");
				CsfServerIdemHandler.instance().clearConsistencyContext();
			} catch (Throwable e) {

			}
		}
	}

	public void beforeInterceptor(Object instance, String methodName,
			Object[] args) throws Exception {
		CsfServerIdemHandler csfInde = CsfServerIdemHandler.instance();
		ConsistencyContext context = csfInde.getConsistencyContext();
		if (context == null) {
			isBegin = true;
			log.error("开启记录业务一致性监视");
			context = new ConsistencyContext();
			// The service code joins the target's simple class name and the method name, e.g. a
			// call to save on OrderService gives "OrderService_save".
			context.setServiceCode(instance.getClass().getSimpleName() + "_"
					+ methodName);
			context.setFirstRequest(true);
			List<Object> inparams = new ArrayList<Object>();
			// A null args array yields an empty in-param list; otherwise each argument is kept in
			// call order.
			if (args != null) {
				for (Object obj : args) {
					inparams.add(obj);
				}
			}
			context.setInParamInstances(inparams);
			csfInde.initConsistencyContext(context);
			context.setRecordUniFormity(true);
			context.setThisGenerate(true);
			context.setNeedJudgeInterfaceType(false);
			if (log.isDebugEnabled()) {
				log.debug("是否开启等幂性 : "
						+ (context != null ? context.isRecordIdempotence()
								: false));
				log.debug("是否开启一致性 : "
						+ (context != null ? context.isRecordUniFormity()
								: false));
			}
		}
	}

	public void exceptionInterceptor(Object instance, String methodName,
			Object[] args, Throwable exception) throws Exception {
		if (isBegin) {
			try {
				log.error("开始去记录业务一致性信息");
				ConsistencyContext cContext = CsfServerIdemHandler.instance()
						.getConsistencyContext();
				if (log.isDebugEnabled()) {
					log.debug("是否开启一致性 : "
							+ (cContext != null ? cContext.isRecordUniFormity()
									: false));
				}
				// The service code and in-params set in beforeInterceptor are not changed here
				// before the data is saved.
				if (cContext != null && cContext.isRecordUniFormity()) {// 是否开启一致性监视
					long startTime = 0;
					if (log.isDebugEnabled()) {
						startTime = System.currentTimeMillis();
					}
					Throwable root;
					try {
						// Without a cause, or if root-cause lookup fails, the original exception is used instead.
						root = ExceptionUtils.getRootCause(exception);
						if (root == null) {
							root = exception;
						}
					} catch (Throwable ex) {
						root = exception;
					}
					// A wrapper exception whose cause is an IOException saves the IOException.
					CsfServerIdemHandler.instance().saveUniFormityData(root);
					if (log.isDebugEnabled()) {
						log.debug("保存一致性数据耗时: "
								+ (System.currentTimeMillis() - startTime));
					}
				}
				log.error("记录业务一致性信息成功");
			} catch (Throwable t) {
				ConsistencyContext cContext = CsfServerIdemHandler.instance()
						.getConsistencyContext();
				log.error(
						"一致性操作失败, 属于不可控错误, 请一致性开发人员查看. 完整信息: " + cContext, t);
			} finally {
				try {
					// Runs after both success and failure of the save, so the context does not
					// outlive this hook once isBegin is set.
					CsfServerIdemHandler.instance().clearConsistencyContext();// 清除一致性监视上下文内容
				} catch (Throwable t) {

				}
			}
		}
	}

	/**
	 * No configuration is read; the map is ignored.
	 */
	public void init(HashMap map) throws Exception {

	}

}
