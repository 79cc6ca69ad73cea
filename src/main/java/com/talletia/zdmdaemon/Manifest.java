/*
 * Declares the ZDM_RECOVERY_REBOOT permission name as a string constant.
 */
package com.talletia.zdmdaemon;

public final class Manifest {

	public static final class permission {
		public static final String ZDM_RECOVERY_REBOOT = "android.permission.ZDM_RECOVERY_REBOOT";
	}

}
