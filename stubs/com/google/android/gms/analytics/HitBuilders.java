package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Google Analytics hit builders (not served), written from the project's
 * callers: each builds the map of one hit's fields for Tracker.send.
 */
public class HitBuilders {

	public static class EventBuilder {

		private final Map<String, String> fields = new HashMap<String, String>();

		public EventBuilder() {
			fields.put("type", "event");
		}

		public EventBuilder setCategory(String category) {
			fields.put("category", category);
			return this;
		}

		public EventBuilder setAction(String action) {
			fields.put("action", action);
			return this;
		}

		public Map<String, String> build() {
			return new HashMap<String, String>(fields);
		}
	}

	public static class AppViewBuilder {

		public Map<String, String> build() {
			Map<String, String> fields = new HashMap<String, String>();
			fields.put("type", "appview");
			return fields;
		}
	}
}
