/*
 * Talks to the task backend for the video-watching flow. getYtVideo asks for a video to watch and
 * verifyWatchedYtVideo reports one as watched; both post form parameters built by getParams to the
 * task URL and parse the JSON reply into YoutubeGigsResponse. The app key comes from the notice
 * response that NoticeApi cached earlier, so that request should have succeeded before this class
 * is built. Each call returns a Result holding either the parsed reply or an OFFLINE, NETWORK or
 * DATA error.
 */
package com.torvito.sdk.backend;

import android.content.Context;
import android.os.Bundle;

import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.backend.model.YoutubeGigsResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.util.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("Duplicates")
public class GigsApi {
  public static final String YOUTUBE_GIGS_ID = "tid";
  public static final String YOUTUBE_TIMESTAMP = "ts";
  /**
   * Fixed when the class loads, from OfferwallActivity.getIsLive, so a later change of that flag
   * does not move this URL.
   */
  private static String mBaseUrl = OfferwallActivity.getIsLive() ? "https://app.rewards.example/tasks/?" : "https://www.staging.example/rewards/tasks/?";
  private final String TASK_GET_TASKS = "GigsBackend.getTasks";
  private final String TASK_GET_YOUTUBE = "GigsBackend.getYoutube";
  private final String TASK_VERIFY_YOUTUBE = "GigsBackend.verifiyYoutube";
  private final boolean ENABLE_TEST_YT_VIEW = false;
  private Context mContext;
  private String mAppKey;
  private String GIGS_TASK_URL = OfferwallActivity.getIsLive() ? "https://app.rewards.example/task/?" : "https://www.staging.example/rewards/task/?";

  public GigsApi(Context context) {
    mContext = context;
    NoticeResponse noticeResponse = NoticeApi.getNoticeResponse(context);
    if (noticeResponse != null) {
      // Left null when no notice response has been cached.
      mAppKey = noticeResponse.credential.app_key;
    }
  }

  /**
   * The base URL already ends in "?", so appending gives a query of just ty=3.
   */
  public static String getHistoryUrl() {
    return String.format("%s%s", mBaseUrl, "ty=3");
  }

  public static String getCategoryUrl() {
    return mBaseUrl;
  }

  /**
   * Connectivity is checked before any request. A failed request or a null body gives NETWORK,
   * while a body that does not parse into a reply gives DATA.
   */
  public Result getYtVideo() {
    String result;
    YoutubeGigsResponse ytResponse;
    if (!Utils.isOnline(mContext)) {
      return new Result(Error.OFFLINE);
    }

    Result response = Http.request(mContext, mAppKey)
        .url(GIGS_TASK_URL)
        .post(getParams(TASK_GET_YOUTUBE, null))
        .tag(TASK_GET_YOUTUBE)
        .send();

    if (response.isSuccess()) {
      result = (String) response.getResult();
      if (result == null) return new Result(Error.NETWORK);
      try {
        ytResponse = App.gson().fromJson(result, YoutubeGigsResponse.class);
      } catch (JsonSyntaxException e) {
        ytResponse = null;
      }
      if (ytResponse != null) {
        return new Result(null, ytResponse);
      }
    } else {
      return new Result(Error.NETWORK);
    }
    return new Result(Error.DATA);
  }

  public Result verifyWatchedYtVideo(Bundle bundle) {
    YoutubeGigsResponse ytResponse;
    String result;
    if (!Utils.isOnline(mContext)) {
      return new Result(Error.OFFLINE);
    }

    Result verifyResponse = Http.request(mContext, mAppKey).url(GIGS_TASK_URL)
        .post(getParams(TASK_VERIFY_YOUTUBE, bundle))
        .tag(TASK_VERIFY_YOUTUBE)
        .send();

    if (verifyResponse.isSuccess()) {
      result = (String) verifyResponse.getResult();
      if (result == null) return new Result(Error.NETWORK);
      try {
        ytResponse = App.gson().fromJson(result, YoutubeGigsResponse.class);
      } catch (JsonSyntaxException e) {
        ytResponse = null;
      }
      if (ytResponse != null) {
        return new Result(null, ytResponse);
      } else {
        return new Result(Error.DATA);
      }
    } else {
      return new Result(Error.NETWORK);
    }
  }

  /**
   * Every request carries view=json, and op selects the backend action. For the watched report,
   * hsh is Utils.javaEncrypt of "tid,ts": tid "42" with ts 1700 gives the input "42,1700". A
   * Bundle without ts contributes 0 there.
   */
  private Map<String, String> getParams(String tag, Bundle bundle) {
    Map<String, String> params = new HashMap<>();
    params.put("view", "json");
    switch (tag) {
      case TASK_GET_TASKS:
        break;
      case TASK_GET_YOUTUBE:
        params.put("op", "get_video");
        break;
      case TASK_VERIFY_YOUTUBE:
        params.put("op", "watched");

        // Without tid in the bundle, only view and op are sent.
        if (bundle != null && bundle.containsKey(YOUTUBE_GIGS_ID)) {
          params.put(YOUTUBE_GIGS_ID, bundle.getString(YOUTUBE_GIGS_ID));
          params.put("hsh", Utils.javaEncrypt(bundle.getString(YOUTUBE_GIGS_ID) + "," + bundle.getInt(YOUTUBE_TIMESTAMP)));
        }

      default:
    }
    return params;
  }
}
