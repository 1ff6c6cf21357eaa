// Stand-in for the scheduler client's RemoteTransactionalDeal: hooks around a remote transaction.
package com.asiainfo.schedule.core.client.transactional;

import java.util.List;

public interface RemoteTransactionalDeal {
	void initTransactional() throws Exception;

	void end();

	void rollback(String tfCode, List<String> params, Throwable exception) throws Exception;
}
