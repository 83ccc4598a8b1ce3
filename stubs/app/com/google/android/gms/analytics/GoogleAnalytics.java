/*
 * Stand-in for Google Analytics' GoogleAnalytics (com.google.android.gms.analytics), which this
 * build does not ship. It only hands out trackers; nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics sInstance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	/** configResId names the tracker's XML configuration; the stand-in does not read it. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
