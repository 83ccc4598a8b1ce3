/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics). No analytics service
 * is contacted: the tracker keeps every hit it is sent, in order, readable through getHits().
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
	private String mScreenName;

	Tracker() {
	}

	/** The screen name goes into every later hit as "&cd". */
	public synchronized void setScreenName(String screenName) {
		mScreenName = screenName;
	}

	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new LinkedHashMap<String, String>();
		if (mScreenName != null) {
			hit.put("&cd", mScreenName);
		}
		hit.putAll(params);
		mHits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(mHits);
	}
}
