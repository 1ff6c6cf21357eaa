/*
 * Background consumer of queued consistency records: it polls the handler's queue, sleeping 100 ms
 * when empty, and inserts each record as one CSF_CONSISTENCY row over a new connection. Records
 * are written one at a time in the order getBean hands them out, and a failed insert is logged and
 * dropped. The loop ends when the handler's running flag turns false or the thread is interrupted
 * while sleeping.
 */
package com.ai.common.csf.consistency.persistence;

import com.ai.common.csf.consistency.CsfServerIdemHandler;
import com.ai.common.csf.consistency.bean.BeanHolder;
import com.ai.common.csf.consistency.bean.ConsistencyContext;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.commons.lang.SerializationUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Daemon thread that drains the PersistenceHandler queue into the consistency table.
 */
public class PersistenceThread extends Thread {
	private static Log log = LogFactory.getLog(PersistenceThread.class);

	private PersistenceHandler handler;

	public PersistenceThread(PersistenceHandler handler) {
		this.handler = handler;
		// As a daemon it does not keep the JVM alive, so records still queued at exit are not
		// written.
		setDaemon(true);
	}

	public void run() {
		while (handler.running) {
			BeanHolder bean = handler.getBean();
			if (bean == null) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					return;
				}
				continue;
			}
			try {
				save(bean);
			} catch (Exception e) {
				log.error("保存业务一致性数据失败, 对象为:" + bean, e);
			}
		}
	}

	private void save(BeanHolder bean) throws Exception {
		ConsistencyContext context = bean.getContext();
		try (Connection conn = CsfServerIdemHandler.instance().getConnection();
				PreparedStatement ps = conn.prepareStatement("INSERT INTO CSF_CONSISTENCY "
						+ "(SERVICE_CODE, BUSI_CALL_CODE, REGION_ID, IN_PARAMS, ERROR_INFO, CREATE_TIME) VALUES (?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, context.getServiceCode());
			ps.setString(2, context.getBusiCallCode());
			ps.setString(3, context.getRegionId());
			// The whole in-param list is stored Java-serialized.
			ps.setBytes(4, SerializationUtils.serialize((Serializable) context.getInParamInstances()));
			ps.setString(5, bean.getErrorInfo());
			ps.setTimestamp(6, context.getTime());
			ps.executeUpdate();
		}
	}
}
