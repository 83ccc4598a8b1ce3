package com.teltario.f2carmode;

import android.content.Context;

import java.util.Locale;

/**
 * Unit conversion and locale checks shared by the screens.
 */
public class HelperClass {

	/**
	 * dp times the display density, rounded. For example, 10 dp at density 1.5 gives 15 px.
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * zh-CN.
	 */
	public static boolean isSimpleChinese(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage().equals("zh") && locale.getCountry().equals("CN");
	}

	/**
	 * zh-TW or zh-HK.
	 */
	public static boolean isTraditionalChinese(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage().equals("zh")
				&& (locale.getCountry().equals("TW") || locale.getCountry().equals("HK"));
	}

	/**
	 * ja, any country.
	 */
	public static boolean isJapan(Context context) {
		Locale locale = context.getResources().getConfiguration().locale;
		return locale.getLanguage().equals("ja");
	}
}
