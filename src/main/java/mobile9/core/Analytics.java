package mobile9.core;

import android.util.Log;

import java.util.Map;

/**
 * No analytics service is reached; screens are recorded in the log only.
 */
public class Analytics {
    public static void trackScreen(String screen, Map<String, String> params) {
        Log.d("Analytics", screen + " " + params);
    }
}
