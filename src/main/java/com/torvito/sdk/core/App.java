package com.torvito.sdk.core;

import android.content.Context;

import com.torvito.sdk.util.ResourcesUtil;
import com.google.gson.f;
import com.google.gson.g;

public class App {
	private static f sGson;

	public static void init(Context context) {
		ResourcesUtil.init(context);

		Analytics.getDefaultTracker(context);
	}

	/**
	 * Built on first call and cached, so every caller shares one instance.
	 */
	public static f gson() {
		if (sGson == null) {
			sGson = (new g()).a();
		}
		return sGson;
	}
}
