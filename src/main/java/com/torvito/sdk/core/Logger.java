/*
 * Debug logging under the one fixed tag TorvitoSdk.
 */
package com.torvito.sdk.core;

import android.util.Log;

public class Logger {
	private static final String TAG = "TorvitoSdk";

	public static void d(String message) {
		Log.d(TAG, message);
	}
}
