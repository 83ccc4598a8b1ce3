/*
 * Holds integer codes for beep types and their sub types; a sub type value is only meaningful next
 * to its type, since 0x00 is a sub type under all four types.
 */
package com.teltario.aoausbconnect;

/**
 * Beep types and their sub types.
 */
public class BeepType 
{
	public static final int TYPE_ALWAYS = 0x00;
	public static final int TYPE_BTNCLICK = 0x01;
	public static final int TYPE_NOTIFY = 0x02;
	public static final int TYPE_WARN = 0x03;
	
	public static final int TYPE_ALWAYS_SUB_Connect = 0x00;
	public static final int TYPE_ALWAYS_SUB_Disconnect = 0x01;
	
	public static final int TYPE_BTNCLICK_SUB_Normal = 0x00;	
	
	public static final int TYPE_NOTIFY_SUB_Normal = 0x00;
	public static final int TYPE_NOTIFY_SUB_Warning = 0x01;
	public static final int TYPE_NOTIFY_SUB_Error = 0x02;
	public static final int TYPE_NOTIFY_SUB_NoEntry = 0x03;
	/**
	 * Plug events start at 0x10 and leave a gap after NoEntry 0x03, so they do not follow on from
	 * the first four notify sub types.
	 */
	public static final int TYPE_NOTIFY_SUB_PlugIn = 0x10;
	public static final int TYPE_NOTIFY_SUB_PlugOut = 0x11;
	
	public static final int TYPE_WARN_SUB_Emergent = 0x00;	
}
