/*
 * Stand-in for the CReader text-to-speech engine's ToolKit (com.cyberon.utility.ToolKit): only the
 * native library path the app hands to CReaderPlayer.init.
 */
package com.cyberon.utility;

import android.content.Context;

public class ToolKit {
	public static String getNativeLibPath(Context context) {
		return context.getApplicationInfo().nativeLibraryDir;
	}
}
