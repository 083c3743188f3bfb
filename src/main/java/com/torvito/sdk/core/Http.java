package com.torvito.sdk.core;

import android.content.Context;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.SyncCookieHandler;
import com.torvito.sdk.util.Utils;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class Http {
	private static String mAppKey;
	private static OkHttpClient sClient;
	private static PersistentCookieJar mCookieJar;
	private static String sUserAgent;

	/**
	 * Stores the key in a static field, so later requests made without a key still send it.
	 */
	public static Http.Request request(Context context, String appKey) {
		mAppKey = appKey;
		return request(context);
	}

	public static Http.Request request(Context context) {
		// The client is built only once and reused by every request. destroy() clears it so the
		// next request builds it again.
		if (sClient == null) {
			mCookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(context));
            sClient = new OkHttpClient.Builder()
				.connectTimeout(20L, TimeUnit.SECONDS)
				.readTimeout(20L, TimeUnit.SECONDS)
				.writeTimeout(20L, TimeUnit.SECONDS)
                .cookieJar(new SyncCookieHandler())
				.build();
		}

		return new Http.Request(context);
	}

	public static void destroy() {
		sClient = null;
	}

	@SuppressWarnings("TryFinallyCanBeTryWithResources")
	public static String getDefaultAgent(Context context) {
		// Cached after the first lookup. The fallback can still leave it null, in which case no
		// User-Agent header is sent.
		if (sUserAgent == null || sUserAgent.isEmpty()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				sUserAgent = WebSettings.getDefaultUserAgent(context);
			} else {
				try {
					Constructor constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
					constructor.setAccessible(true);

					try {
						WebSettings settings = (WebSettings) constructor.newInstance(context, null);
						sUserAgent = settings.getUserAgentString();
					} finally {
						constructor.setAccessible(false);
					}
				} catch (Exception e) {
					// Used when the reflective lookup fails on older versions.
					sUserAgent = System.getProperty("http.agent");
				}
			}
		}
		return sUserAgent;
	}

	public static class Request {
		private okhttp3.Request.Builder mBuilder;
		private List<String> mLog = new ArrayList<>();
		private Context mContext;
		private boolean mCookie = true;

		Request(Context context) {
			mBuilder = new okhttp3.Request.Builder();
			if (mAppKey != null) {
				// A key from the stored notice response replaces the static key. It is then used
				// for every later request too.
				NoticeResponse response = NoticeApi.getNoticeResponse(context);
				if (response != null && response.credential.app_key != null) {
					mAppKey = response.credential.app_key;
				}

				mBuilder.addHeader("App-Key", mAppKey);
				mLog.add("App-Key: " + mAppKey);
			}

			String userAgent = Http.getDefaultAgent(context);
			if (userAgent != null) {
				mBuilder.addHeader("User-Agent", userAgent);
				mLog.add("User Agent: " + userAgent);
			}
			mContext = context;
		}

		public Http.Request disableCookie() {
			mBuilder.removeHeader("Cookie");
			mCookie = false;
			return this;
		}

		public Http.Request url(String url) {
			// The setting backend.url sends the request to its scheme, host and port instead.
			String backendUrl = System.getProperty("backend.url");
			if (backendUrl != null && !backendUrl.isEmpty()) {
				HttpUrl backend = HttpUrl.get(backendUrl);
				url = HttpUrl.get(url).newBuilder().scheme(backend.scheme()).host(backend.host())
						.port(backend.port()).build().toString();
			}
			mBuilder.url(url);
			// Inserted at index 0 so the URL is printed first in the log.
			mLog.add(0, "URL: " + url);
			return this;
		}

		public Http.Request tag(String value) {
			mBuilder.tag(value);
			return this;
		}

		public Http.Request post(Map<String, String> params) {
			// With null params no body is set and the request is not turned into a POST.
			if (params != null) {
				FormBody.Builder formBody = new FormBody.Builder();

				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue();
					if (value == null) {
						Logger.d("Http post(), value is null, key=" + entry.getKey());
						// Null values are sent as empty strings so the form still carries the key.
						value = "";
					}
					formBody.add(entry.getKey(), value);
				}
				mLog.add("PARAM: " + params.toString());
				mBuilder.post(formBody.build());
			}

			return this;
		}

		public Result send() {
			Result result = null;
			// Returns OFFLINE both when there is no connection and when the client was cleared by
			// destroy().
			if (Utils.isOnline(mContext) && Http.sClient != null) {
				String responseString = null;

				try (Response response = client().newCall(mBuilder.build()).execute()) {
					mLog.add("Code: " + response.code() + " " + response.message());
					if (response.isSuccessful()) {
						responseString = response.body().string();
					}
				} catch (IOException e) {
					mLog.add("Error: " + e.getMessage());
				}

				if (responseString != null) {
					mLog.add("Response: " + responseString);
					result = new Result(null, responseString);
				} else {
					// Covers both non-2xx responses and IOExceptions, which only appear in the
					// log.
					result = new Result(Error.NETWORK);
				}
			} else {
				result = new Result(Error.OFFLINE);
			}

			// All lines are logged together, prefixed with this request's hash so lines from
			// parallel requests can be told apart.
			for (String line : mLog) {
				Logger.d("HTTP[" + Integer.toHexString(hashCode()) + "] " + line);
			}
			return result;
		}

		public Call call() {
			return client().newCall(mBuilder.build());
		}

		private OkHttpClient client() {
			// The cookie jar adds cookies after the request is built, so a request with cookies
			// disabled goes through a copy of the client without one.
			return mCookie ? Http.sClient : Http.sClient.newBuilder().cookieJar(CookieJar.NO_COOKIES).build();
		}
	}
}
