// Stand-in for the application framework's ICenter: finds the center for a value.
package com.ai.appframe2.complex.center.interfaces;

import com.ai.appframe2.complex.center.CenterInfo;

public interface ICenter {
	CenterInfo getCenterByValue(String value) throws Exception;
}
