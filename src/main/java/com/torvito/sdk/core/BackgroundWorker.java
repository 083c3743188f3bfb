/*
 * Runs a callback's work on a new thread named after the task tag and delivers the Result back on
 * the main thread. Every worker built for the same activity shares one key/value map. The registry
 * is weakly keyed, so an activity's map can be dropped once the activity is no longer referenced.
 */
package com.torvito.sdk.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs tasks off the main thread and keeps objects shared by the fragments of one activity.
 */
public class BackgroundWorker {
	/**
	 * Lookup and insertion are synchronized on this map; the per-activity maps it holds are plain
	 * HashMaps.
	 */
	private static final Map<Activity, Map<String, Object>> sObjects = new WeakHashMap<>();
	private final Map<String, Object> mObjects;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface Callbacks {
		Result executeTaskInBackground(String tag, Bundle params);

		void onBackgroundTaskCompleted(String tag, Result result);
	}

	public BackgroundWorker(Activity activity) {
		synchronized (sObjects) {
			Map<String, Object> objects = sObjects.get(activity);
			if (objects == null) {
				objects = new HashMap<>();
				sObjects.put(activity, objects);
			}
			mObjects = objects;
		}
	}

	public Object get(String key) {
		return mObjects.get(key);
	}

	public void put(String key, Object value) {
		mObjects.put(key, value);
	}

	public void executeTask(final String tag, final Bundle params, final Callbacks callbacks) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = callbacks.executeTaskInBackground(tag, params);
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// Posted to the main looper, so callbacks may touch views; result is null
						// if the callback returned null.
						callbacks.onBackgroundTaskCompleted(tag, result);
					}
				});
			}
		}, tag).start();
	}
}
