package com.torvito.sdk.core;

import android.content.Context;

/**
 * No analytics service is reached; screens are recorded in the log only.
 */
public class Analytics {
	private static Analytics sTracker;

	public static synchronized Analytics getDefaultTracker(Context context) {
		if (sTracker == null) {
			sTracker = new Analytics();
		}
		return sTracker;
	}

	public static void setScreenName(String screenName) {
		Logger.d("Analytics screen: " + screenName);
	}
}
