package com.torvito.sdk.core;

import android.content.Context;

import com.torvito.sdk.util.ResourcesUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class App {
	private static Gson sGson;

	public static void init(Context context) {
		ResourcesUtil.init(context);

		Analytics.getDefaultTracker(context);
	}

	/**
	 * Built on first call and cached, so every caller shares one instance.
	 */
	public static Gson gson() {
		if (sGson == null) {
			sGson = new GsonBuilder().create();
		}
		return sGson;
	}
}
