package com.mivatro.mobile;

/** Manifest constants. */
public final class Manifest {

	/**
	 * Permissions declared for 'com.mivatro.mobile'.
	 */
	public static final class permission {

	    /** Permission to receive registration intent and registration ID. */
		public static final String C2D_MESSAGE = "com.mivatro.mobile.permission.C2D_MESSAGE";

		/** Permission to receive sync notifications. */
		public static final String SYNC_BROADCAST = "com.mivatro.mobile.permission.SYNC_BROADCAST";
	}

}
