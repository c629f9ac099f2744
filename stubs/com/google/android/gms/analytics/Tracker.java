// Stand-in for Google Analytics' tracker: keeps the screen name and the hits it is given, sends nothing.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tracker {
	public String screenName;
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	public void a(String screenName) {
		this.screenName = screenName;
	}

	public void a(Map<String, String> hit) {
		hits.add(hit);
	}
}
