// Stand-in for the Webtrends analytics SDK (not served): keeps and logs the events it is sent; it contacts no server.
package com.webtrends.mobile.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WebtrendsDataCollector {
	private static final String TAG = "WebtrendsDataCollector";
	private static final WebtrendsDataCollector INSTANCE = new WebtrendsDataCollector();

	/** One collected event; type is null for a custom event. */
	public static class Event {
		public final String path;
		public final String description;
		public final String type;
		public final Map<String, String> customData;

		Event(String path, String description, String type, Map<String, String> customData) {
			this.path = path;
			this.description = description;
			this.type = type;
			this.customData = Collections.unmodifiableMap(new HashMap<String, String>(customData));
		}
	}

	String dcsid;
	boolean enabled = true;
	private final List<Event> events = new ArrayList<Event>();

	public static WebtrendsDataCollector getInstance() {
		return INSTANCE;
	}

	public void onButtonClick(String path, String description, String type,
			Map<String, String> customData) throws IllegalWebtrendsParameterValueException {
		collect(new Event(check(path), description, type, checkData(customData)));
	}

	public void onCustomEvent(String path, String description, Map<String, String> customData)
			throws IllegalWebtrendsParameterValueException {
		collect(new Event(check(path), description, null, checkData(customData)));
	}

	/** The events collected so far, oldest first. */
	public synchronized List<Event> getEvents() {
		return new ArrayList<Event>(events);
	}

	private synchronized void collect(Event event) {
		if (!enabled) {
			return;
		}
		events.add(event);
		Log.d(TAG, "dcsid=" + dcsid + " path=" + event.path + " desc=" + event.description
				+ " type=" + event.type + " data=" + event.customData);
	}

	private static String check(String path) throws IllegalWebtrendsParameterValueException {
		if (path == null) {
			throw new IllegalWebtrendsParameterValueException("event path is null");
		}
		return path;
	}

	private static Map<String, String> checkData(Map<String, String> data)
			throws IllegalWebtrendsParameterValueException {
		if (data == null) {
			throw new IllegalWebtrendsParameterValueException("custom data is null");
		}
		for (Map.Entry<String, String> e : data.entrySet()) {
			if (e.getKey() == null || e.getValue() == null) {
				throw new IllegalWebtrendsParameterValueException("null custom data in " + data);
			}
		}
		return data;
	}
}
