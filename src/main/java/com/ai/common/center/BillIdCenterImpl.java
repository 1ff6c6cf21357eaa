/*
 * Maps a bill id to a region by looking up its first seven characters in a classpath properties
 * table loaded once at class load; the region found fills both fields of the returned CenterInfo.
 */
package com.ai.common.center;

import com.ai.appframe2.complex.center.CenterInfo;
import com.ai.appframe2.complex.center.interfaces.ICenter;

import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Finds a billId's region by its number segment (first seven digits) in billid_segment.properties.
 */
public class BillIdCenterImpl implements ICenter {
	private static Log log = LogFactory.getLog(BillIdCenterImpl.class);

	private static final Properties segments = new Properties();

	static {
		try (InputStream in = BillIdCenterImpl.class.getResourceAsStream("/billid_segment.properties")) {
			segments.load(in);
		} catch (Exception e) {
			log.error("读取号段数据 billid_segment.properties 失败", e);
		}
	}

	public CenterInfo getCenterByValue(String billId) throws Exception {
		// Null or shorter than seven characters leaves no prefix to look up, so the result is
		// null; "13905" gives null.
		if (billId == null || billId.length() < 7) {
			return null;
		}
		String region = segments.getProperty(billId.substring(0, 7));
		return region == null ? null : new CenterInfo(region, region);
	}
}
