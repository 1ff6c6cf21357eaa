/*
 * Holds one process-wide bounded queue of BeanHolder objects: instance() lazily creates the
 * handler with double-checked locking and starts a PersistenceThread named
 * SaveConsistencyDataThread on it, addBean enqueues without blocking and getBean dequeues without
 * blocking.
 */
package com.ai.common.csf.consistency.persistence;

import com.ai.common.csf.consistency.bean.BeanHolder;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PersistenceHandler {
	private Log log = LogFactory.getLog(PersistenceHandler.class);

	boolean running = false;

	/**
	 * Capacity 5000; when full, offer returns false and addBean logs the queue size and the bean,
	 * which is dropped.
	 */
	private BlockingQueue<BeanHolder> queue = new ArrayBlockingQueue<BeanHolder>(
			5000);

	private static volatile PersistenceHandler instance;

	private PersistenceHandler() {
		running = true;
	}

	public static PersistenceHandler instance() {
		if (instance == null) {
			synchronized (PersistenceHandler.class) {
				if (instance == null) {
					instance = new PersistenceHandler();
					Thread saveThread = new PersistenceThread(instance);
					saveThread.setName("SaveConsistencyDataThread");
					saveThread.start();
				}
			}
		}
		return instance;
	}

	public void addBean(BeanHolder bean) {
		try {
			if (!queue.offer(bean)) {
				log.error("业务一致性队列, 无法添加. 队列长度:" + queue.size() + ", 对象为:"
						+ bean);
			}
		} catch (Exception e) {
			log.error(
					"业务一致性队列, 无法添加. 队列长度:" + queue.size() + ", 对象为:" + bean,
					e);
		}
	}

	public BeanHolder getBean() {
		BeanHolder bean = null;
		try {
			// poll returns null at once on an empty queue, so callers must handle a null bean.
			bean = queue.poll();
		} catch (Exception e) {
			log.error("取业务一致性队列时出现异常.", e);
		}
		return bean;
	}

}
