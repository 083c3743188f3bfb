/*
 * Fetches the SDK notice from the backend and caches the raw JSON in shared preferences under
 * NOTICE_RESPONSE. getNoticeResponse later reads that cache back for other classes such as
 * GigsApi. The cache is written only when the reply's credential reports success.
 */
package com.torvito.sdk.backend;

import android.content.Context;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.core.App;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Http;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.offerwall.OfferwallActivity;
import com.torvito.sdk.util.SharedPreferencesUtil;
import com.torvito.sdk.util.Utils;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

public class NoticeApi {
  public static final String NOTICE_RESPONSE = "notice_response";
  private final String NOTICE_TAG = "notice_tag";
  private String baseUrl = OfferwallActivity.getIsLive() ? "https://app.rewards.example/sdk_notice/?" : "https://www.staging.example/rewards/sdk_notice/?";
  private Context mContext;

  public NoticeApi(Context context) {
    mContext = context;
  }

  /**
   * Returns null when nothing is stored or the stored text does not parse as JSON.
   */
  public static NoticeResponse getNoticeResponse(Context context) {
    SharedPreferencesUtil pref = new SharedPreferencesUtil(context);
    String noticeResponse = pref.getStringValue(NOTICE_RESPONSE, null);
    NoticeResponse noticeResponseObj;
    try {
      noticeResponseObj = App.gson().fromJson(noticeResponse, NoticeResponse.class);
    } catch (JsonSyntaxException e) {
      noticeResponseObj = null;
    }

    if (noticeResponseObj != null) {
      return noticeResponseObj;
    }
    return null;
  }

  public Result request(HashMap<String, String> queryMap) {
    if (!Utils.isOnline(mContext)) {
      return new Result(Error.OFFLINE);
    }
    Map<String, String> params = new HashMap<>();
    // The app key is taken out of the caller's map, which is changed in place, and passed to
    // Http.request instead of going in the body.
    String appKey = queryMap.get(Offerwall.APP_KEY);
    queryMap.remove(Offerwall.APP_KEY);
    params.putAll(getParams(NOTICE_TAG));
    // Added after the defaults, so a caller entry named "view" overrides view=json.
    params.putAll(queryMap);

    Result response = Http.request(mContext, appKey)
        .url(baseUrl)
        .post(params)
        .tag(NOTICE_TAG)
        .send();

    NoticeResponse noticeResponse;

    if (response.isSuccess()) {
      SharedPreferencesUtil pref = new SharedPreferencesUtil(mContext);
      String result = (String) response.getResult();
      try {
        noticeResponse = App.gson().fromJson(result, NoticeResponse.class);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
        noticeResponse = null;
      }
      // A parsed reply is still returned when credential.success is false; it just is not cached,
      // so any older cached notice stays.
      if (noticeResponse != null) {
        if (noticeResponse.credential.success) {
          pref.putStringValue(NOTICE_RESPONSE, result);
        }
        return new Result(null, noticeResponse);
      }
    } else {
      return new Result(Error.NETWORK);
    }
    // Reached when the request succeeded but the body could not be parsed.
    return new Result(Error.DATA);
  }

  private Map<String, String> getParams(String tag) {
    Map<String, String> params = new HashMap<>();
    switch (tag) {
      case NOTICE_TAG:
        params.put("view", "json");
        break;
      default:
    }
    return params;
  }
}
