/*
 * Checks the remote-transaction interceptor: rollback queues a record under ET_ plus the transfer
 * code, with the param list as in-params and the exception text as error. Both rollback and end
 * leave the thread without a context.
 */
package com.ai.common.csf.consistency.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.ai.common.csf.consistency.ConsistencyRows;
import com.ai.common.csf.consistency.CsfServerIdemHandler;

import java.util.Arrays;

import org.junit.Test;

public class BusiConsistencyInterceptorTest {

	@Test
	public void rollbackRecordsTheTransferCodeAndParams() throws Exception {
		BusiConsistencyInterceptor deal = new BusiConsistencyInterceptor();
		deal.initTransactional();
		deal.rollback("TF1", Arrays.asList("a", "b"), new RuntimeException("远程事务失败"));
		// rollback leaves no context behind on the thread.
		assertNull(CsfServerIdemHandler.instance().getConsistencyContext());
		// The row is written on the saving thread, hence the polling wait.
		Object[] row = ConsistencyRows.waitFor("ET_TF1");
		assertEquals(Arrays.asList("a", "b"), row[2]);
		// An exception without a cause is recorded itself.
		assertEquals(new RuntimeException("远程事务失败").toString(), row[3]);
	}

	@Test
	public void endAfterSuccessLeavesNoContext() throws Exception {
		BusiConsistencyInterceptor deal = new BusiConsistencyInterceptor();
		deal.initTransactional();
		assertNotNull(CsfServerIdemHandler.instance().getConsistencyContext());
		deal.end();
		assertNull(CsfServerIdemHandler.instance().getConsistencyContext());
	}
}
