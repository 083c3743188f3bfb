/*
 * Stores the application context when the app is created and lazily makes one Gson shared by every
 * caller.
 */
package mobile9.core;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

/**
 * The application: holds the app's context and the shared Gson.
 */
public class App extends Application {
    private static Context context;
    private static Gson gson;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    public static Gson getGson() {
        if (gson == null) {
            gson = new Gson();
        }
        return gson;
    }
}
