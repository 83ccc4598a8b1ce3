/*
 * Stand-in for Google Analytics' HitBuilders (com.google.android.gms.analytics): builds the hit
 * maps that Tracker.send takes, with the library's parameter keys ("&t" hit type, "&ec" event
 * category, "&ea" event action).
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class EventBuilder {
		private final Map<String, String> mMap = new HashMap<String, String>();

		public EventBuilder() {
			mMap.put("&t", "event");
		}

		public EventBuilder setCategory(String category) {
			mMap.put("&ec", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			mMap.put("&ea", action);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(mMap);
		}
	}

	public static class ScreenViewBuilder {
		public Map<String, String> build() {
			Map<String, String> map = new HashMap<String, String>();
			map.put("&t", "screenview");
			return map;
		}
	}
}
