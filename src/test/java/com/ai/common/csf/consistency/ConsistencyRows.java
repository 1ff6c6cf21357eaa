package com.ai.common.csf.consistency;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.SerializationUtils;

/**
 * Reads back the rows that the saving thread wrote: service code, busi call code, in params, error text.
 */
public class ConsistencyRows {
	public static List<Object[]> read() throws Exception {
		List<Object[]> rows = new ArrayList<Object[]>();
		// Reads every row. There is no ORDER BY, so the order is whatever the database returns.
		try (Connection conn = CsfServerIdemHandler.instance().getConnection();
				ResultSet rs = conn.createStatement().executeQuery(
						"SELECT SERVICE_CODE, BUSI_CALL_CODE, IN_PARAMS, ERROR_INFO FROM CSF_CONSISTENCY")) {
			while (rs.next()) {
				// IN_PARAMS is deserialized back into the saved list.
				rows.add(new Object[] { rs.getString(1), rs.getString(2), SerializationUtils.deserialize(rs.getBytes(3)),
						rs.getString(4) });
			}
		}
		return rows;
	}

	/**
	 * The last row for the service code, waiting up to five seconds; null when none came.
	 */
	public static Object[] waitFor(String serviceCode) throws Exception {
		// Polls every 50 ms for up to five seconds. The table is read at least once even if the
		// deadline has already passed.
		long end = System.currentTimeMillis() + 5000;
		do {
			Object[] found = null;
			for (Object[] row : read()) {
				if (serviceCode.equals(row[0])) {
					// Keeps the last match, so a later row for the same service code wins.
					found = row;
				}
			}
			if (found != null) {
				return found;
			}
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		return null;
	}
}
