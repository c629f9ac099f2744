// Stand-in for Google Analytics' hit builders: a.a() builds an empty hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b {
	public static class a {
		public Map<String, String> a() {
			return new HashMap<String, String>();
		}
	}
}
