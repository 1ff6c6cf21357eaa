// Stand-in for the application framework's CenterInfo: a center and its region.
package com.ai.appframe2.complex.center;

public class CenterInfo {
	private String center;
	private String region;

	public CenterInfo(String center, String region) {
		this.center = center;
		this.region = region;
	}

	public String getCenter() {
		return center;
	}

	public String getRegion() {
		return region;
	}

	public String toString() {
		return "CenterInfo[center=" + center + ", region=" + region + "]";
	}
}
