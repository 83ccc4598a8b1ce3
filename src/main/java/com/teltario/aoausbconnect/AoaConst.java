/*
 * Six constant strings with no code of their own; being static final literals, their values are
 * copied into any class using them when it is compiled, so changing one needs those classes
 * rebuilt.
 */
package com.teltario.aoausbconnect;

/**
 * Identification strings of the USB accessory.
 */
public class AoaConst {
	public static final String DEV_MANUFACTURE = "Example Vendor";
	public static final String DEV_MODEL       = "F2Mirror carmax";
	public static final String DEV_DESCRIPTION = "CarLink for Carmax Mirroring";
	public static final String DEV_VERSION     = "1.0";
	public static final String DEV_URI         = "https://play.google.com/store/apps/details?id=com.f2carmode.carmax";
	public static final String DEV_SERIAL      = "0000000012345678";
}
