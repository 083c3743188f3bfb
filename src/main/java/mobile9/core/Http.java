/*
 * Wraps one shared OkHttp client with 20-second connect and read timeouts, sends blocking GETs
 * tagged for later cancellation, and cancels running calls by tag.
 */
package mobile9.core;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Http {
    private static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();

    /**
     * Sends a GET under the tag; the setting backend.url sends it to its scheme, host and port.
     */
    public static Response get(String url, String tag) throws IOException {
        HttpUrl target = HttpUrl.get(url);
        String backendUrl = System.getProperty("backend.url");
        if (backendUrl != null && !backendUrl.isEmpty()) {
            HttpUrl backend = HttpUrl.get(backendUrl);
            // Only scheme, host and port are replaced; the path and query of the given URL stay as
            // they were.
            target = target.newBuilder().scheme(backend.scheme()).host(backend.host()).port(backend.port()).build();
        }
        // execute blocks until the reply arrives, so this must run off the main thread, and the
        // caller closes the returned Response.
        return client.newCall(new Request.Builder().url(target).tag(tag).build()).execute();
    }

    public static void cancel(String tag) {
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }
}
