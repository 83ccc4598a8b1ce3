/*
 * Holds one permission name string constant, C2D_MESSAGE, for the app.
 */
package com.teltario.f2carmode;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.f2carmode.carmax.permission.C2D_MESSAGE";
	}
}
