package com.flurry.android;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Flurry analytics SDK, which no registry here serves: logEvent prints each
 * event with its parameters and keeps it, instead of sending it.
 */
public class FlurryAgent {
	/** Each logged event as "name {param=value, ...}", parameters sorted by name. */
	public static final List<String> events = new CopyOnWriteArrayList<String>();

	public static void logEvent(String event, Map<String, String> params) {
		String line = event + " " + new TreeMap<String, String>(params);
		System.out.println("FlurryAgent.logEvent: " + line);
		events.add(line);
	}
}
