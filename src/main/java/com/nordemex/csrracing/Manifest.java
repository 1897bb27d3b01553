/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package com.nordemex.csrracing;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.nordemex.csrracing.permission.C2D_MESSAGE";
	}
}
