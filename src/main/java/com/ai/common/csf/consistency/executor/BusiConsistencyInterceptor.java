/*
 * Tracks business consistency around a remote transaction: initTransactional opens a
 * ConsistencyContext on CsfServerIdemHandler when none exists, end discards it after a successful
 * call, and rollback saves the failure's root cause as consistency data and then clears the
 * context. The isBegin flag links these calls, so end and rollback act only after
 * initTransactional on this instance has created a context. Errors inside end and rollback are
 * logged or swallowed, never rethrown.
 */
package com.ai.common.csf.consistency.executor;

import com.ai.common.csf.consistency.CsfServerIdemHandler;
import com.ai.common.csf.consistency.bean.ConsistencyContext;
import com.asiainfo.schedule.core.client.transactional.RemoteTransactionalDeal;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BusiConsistencyInterceptor implements RemoteTransactionalDeal {
	private static Log log = LogFactory
			.getLog(BusiConsistencyInterceptor.class);

	/**
	 * Set only in initTransactional; being volatile, the value written there is visible to end and
	 * rollback on other threads.
	 */
	private volatile boolean isBegin = false;

	public void end() {
		if (isBegin) {
			try {
				log.error("调动成功, 不需要记录业务一致性信息");
				CsfServerIdemHandler.instance().clearConsistencyContext();
			} catch (Throwable e) {

			}
		}
	}

	public void initTransactional() throws Exception {
		CsfServerIdemHandler csfInde = CsfServerIdemHandler.instance();
		ConsistencyContext context = csfInde.getConsistencyContext();
		// An existing context is left untouched; a new one starts with service code "BP_",
		// first-request set and an empty in-param list.
		if (context == null) {
			isBegin = true;
			log.error("开启记录业务一致性监视");
			context = new ConsistencyContext();
			context.setServiceCode("BP_");
			context.setFirstRequest(true);
			List<Object> inparams = new ArrayList<Object>();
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

	public void rollback(String tfCode, List<String> params, Throwable exception)
			throws Exception {
		if (isBegin) {
			try {
				log.error("开始去记录业务一致性信息");
				ConsistencyContext cContext = CsfServerIdemHandler.instance()
						.getConsistencyContext();
				// The service code becomes "ET_" plus the transaction code, e.g. tfCode "X1" gives
				// "ET_X1"; a non-empty params list replaces the in-params, otherwise the empty
				// list from initTransactional stays.
				cContext.setServiceCode("ET_" + tfCode);
				if(params !=null && params.size()>0){
					List<Object> inparams = new ArrayList<Object>();
					inparams.addAll(params);
					cContext.setInParamInstances(inparams);
				}
				
				if (log.isDebugEnabled()) {
					log.debug("是否开启一致性 : "
							+ (cContext != null ? cContext.isRecordUniFormity()
									: false));
				}
				if (cContext != null && cContext.isRecordUniFormity()) {// 是否开启一致性监视
					// startTime stays 0 when debug is off, but the elapsed time is then never
					// logged.
					long startTime = 0;
					if (log.isDebugEnabled()) {
						startTime = System.currentTimeMillis();
					}
					// Falls back to the original exception when it has no cause or root-cause lookup throws.
					Throwable root;
					try {
						root = ExceptionUtils.getRootCause(exception);
						if (root == null) {
							root = exception;
						}
					} catch (Throwable ex) {
						root = exception;
					}
					// For a RuntimeException caused by an SQLException, the SQLException is what
					// gets saved.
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
					// Runs whether saving succeeded or failed, so the context is cleared after
					// each rollback that passed the isBegin check.
					CsfServerIdemHandler.instance().clearConsistencyContext();// 清除一致性监视上下文内容
				} catch (Throwable t) {

				}
			}
		}
	}

}
