package com.ai.common.esb;

/**
 * Shared constants.
 */
public class Constant {
	/**
	 * Keys of the public user information.
	 */
	public static class PublicInfo {
		/**
		 * Key under which the user information carries the region id.
		 */
		public static final String REGIONID = "REGION_ID";
		public static final String REGIONCODE = "REGIONCODE";
	}
}
