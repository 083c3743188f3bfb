/*
 * Stores offerwall query parameters and a weak reference to the host activity, both set by
 * initApp, then hands them to the offerwall screen either as an activity started from show or as a
 * fragment from getFragmentInstance. Both paths get the same parameters, flattened by
 * Utils.hashMapToQuery and stored under the PARAMS key. initApp must run first, because show and
 * getFragmentInstance dereference the stored reference directly.
 */
package com.torvito.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.torvito.sdk.core.App;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.offerwall.OfferwallFragment;
import com.torvito.sdk.util.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Public API of Torvito Offerwall SDK
 */
public class Offerwall {
  /**
   * Key under which the query string travels, in the Intent extra for show and in the fragment
   * arguments for getFragmentInstance.
   */
  public static final String PARAMS = "offerwall_params";

  public static final String APP_KEY = "app_key";
  public static final String USER_ID = "sub_pubid";
  public static final String SUB_ID = "sb";
  public static final String SUB_ID2 = "sb2";
  public static final String SUB_ID3 = "sb3";
  public static final String SUB_ID4 = "sb4";
  public static final String SUB_ID5 = "sb5";

  private static final String MODULE_VERSION = "v";
  private static final String APP_VERSION = "ver";
  private static final String APP_ID = "app";

  /**
   * Rebuilt from scratch on every initApp call, so parameters from an earlier call do not carry
   * over.
   */
  private static HashMap<String, String> mParams; // offerwall param
  /**
   * Weak so the SDK does not keep the activity alive; once it is collected, show does nothing and
   * getFragmentInstance returns null.
   */
  private static WeakReference<Activity> mActivity;

  /**
   * Initialize Offerwall
   *
   * @param activity
   * @param appKey
   * @param userPublisherId
   */
  public static synchronized void initApp(Activity activity, String appKey, String userPublisherId) {
    initApp(activity, appKey, userPublisherId, null);
  }

  /**
   * Initialize Offerwall
   *
   * @param activity
   * @param appKey
   * @param userPublisherId
   * @param params
   */
  public static synchronized void initApp(Activity activity, String appKey, String userPublisherId, HashMap<String, String> params) {
    App.init(activity.getApplicationContext());
    mActivity = new WeakReference<>(activity);
    mParams = new HashMap<>();
    if (params != null) {
      mParams.putAll(params);
    }
    // These puts come after the caller's map, so the fixed keys win: a caller entry keyed
    // "app_key" is replaced by appKey.
    mParams.put(APP_KEY, appKey);
    mParams.put(USER_ID, userPublisherId);
    mParams.put(APP_ID, activity.getApplicationContext().getPackageName());
    mParams.put(APP_VERSION, Utils.getAppVersion(activity));
    mParams.put(MODULE_VERSION, "1.1.1");
  }

  /**
   * Show Offerwall
   */
  public static void show() {
    Activity activity = mActivity.get();
    if (activity != null && !activity.isFinishing()) {
      Intent i = new Intent(activity, OfferwallActivity.class);
      i.putExtra(PARAMS, Utils.hashMapToQuery(mParams));
      activity.startActivity(i);
    }
  }

  /**
   * Returns Offerwall Fragment
   *
   * @return Fragment
   */
  public static Fragment getFragmentInstance() {
    // The cast requires the activity passed to initApp to be an AppCompatActivity.
    AppCompatActivity activity = (AppCompatActivity) mActivity.get();
    if (activity != null) {
      Bundle args = new Bundle();
      args.putString(PARAMS, Utils.hashMapToQuery(mParams));
      return OfferwallFragment.newInstance(args);
    } else {
      return null;
    }
  }
}
