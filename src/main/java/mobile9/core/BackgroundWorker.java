package mobile9.core;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs requests off the main thread and keeps objects shared by the fragments of one activity.
 */
public class BackgroundWorker {
    public interface Callbacks {
        Result onRequestResult(String id, Bundle args);

        void onRequestFinished(String id, Result result);
    }

    private static final Map<Activity, Map<String, Object>> objectsByActivity = new WeakHashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> objects;
    // Each request id's latest run; another fragment's worker neither replaces nor cancels it.
    private final Map<String, Object> running = new HashMap<>();

    public BackgroundWorker(Activity activity) {
        synchronized (objectsByActivity) {
            Map<String, Object> map = objectsByActivity.get(activity);
            if (map == null) {
                map = new HashMap<>();
                objectsByActivity.put(activity, map);
            }
            objects = map;
        }
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void put(String key, Object value) {
        objects.put(key, value);
    }

    public void remove(String key) {
        objects.remove(key);
    }

    /**
     * Runs onRequestResult off the main thread and hands its Result to onRequestFinished on it,
     * unless the request was cancelled or run again meanwhile.
     */
    public void execute(final String id, final Bundle args, final Callbacks callbacks) {
        final Object token = new Object();
        running.put(id, token);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Result result = callbacks.onRequestResult(id, args);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (running.get(id) == token) {
                            running.remove(id);
                            callbacks.onRequestFinished(id, result);
                        }
                    }
                });
            }
        }, id).start();
    }

    public void cancel(String id) {
        running.remove(id);
    }
}
