/*
 * Holds one constant string, the binder action name, and has no code of its own.
 */
package com.teltario.aoausbconnect;

public class AoaConServiceConst {
	//Binder Action
	public static final String BinderAction = "com.teltario.aoausbconnect.AoaConServiceBinder.Action";
}
