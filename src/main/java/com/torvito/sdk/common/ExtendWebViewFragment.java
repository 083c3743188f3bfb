/*
 * Hosts a WebView page behind a start-up check. A subclass builds CustomWebViewClient, which
 * stores the start URL and task tag and runs the task through BackgroundWorker. The background
 * step only tests connectivity. Back on the main thread, a failure shows the error container with
 * its message and a success loads the start URL. Pull to refresh and the retry button both go
 * through reload, which reloads the current page or, if none has loaded yet, reruns the start-up
 * task, so nothing reloads until CustomWebViewClient has set mInitTask.
 */
package com.torvito.sdk.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.torvito.sdk.R;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Error;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.util.Utils;

/**
 * Base of the SDK's pages: a WebView with pull to refresh, an error container with retry, and a
 * start-up task that runs before the first page loads.
 */
public class ExtendWebViewFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
    View.OnClickListener, BackgroundWorker.Callbacks {
  private WebView mWebView;
  private SwipeRefreshLayout mSwipeContainer;
  private View mErrorContainer;
  private TextView mErrorLabel;
  /**
   * Tag of the start-up task; results carrying any other tag are ignored. Set only by
   * CustomWebViewClient.
   */
  private String mInitTask;
  /**
   * Page loaded after a successful start-up task; null or empty means nothing is loaded after the
   * check.
   */
  private String mInitUrl;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_offerwall_webview, container, false);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mWebView = view.findViewById(R.id.web);
    mSwipeContainer = view.findViewById(R.id.swipeContainer);
    mErrorContainer = view.findViewById(R.id.error);
    mErrorLabel = view.findViewById(R.id.error_label);

    mWebView.getSettings().setJavaScriptEnabled(true);
    mSwipeContainer.setOnRefreshListener(this);
    view.findViewById(R.id.retry).setOnClickListener(this);
  }

  protected void setUrl(String url) {
    // Hides any earlier error before loading, so a successful retry does not leave the error
    // container over the page.
    mErrorContainer.setVisibility(View.GONE);
    mWebView.setVisibility(View.VISIBLE);
    mWebView.loadUrl(url);
  }

  /**
   * Loads the page shown again; before any page, the start-up task runs again.
   */
  private void reload() {
    // The WebView reports null until a page has started loading, which is how reload tells the
    // start-up phase apart.
    String url = mWebView.getUrl();
    if (url != null) {
      setUrl(url);
    } else if (mInitTask != null) {
      new BackgroundWorker(getActivity()).executeTask(mInitTask, null, this);
    }
  }

  private void showError(String message) {
    mErrorLabel.setText(message);
    mErrorContainer.setVisibility(View.VISIBLE);
    // Ends the spinner that a swipe or retry started, so it does not keep turning over the error.
    mSwipeContainer.setRefreshing(false);
  }

  @Override
  public void onRefresh() {
    reload();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.retry) {
      mErrorContainer.setVisibility(View.GONE);
      // Shows the spinner as a swipe would; onPageFinished or showError turns it off.
      mSwipeContainer.setRefreshing(true);
      reload();
    }
  }

  public boolean onBackPressed() {
    // mWebView is null before onViewCreated; returning false tells the caller the back press was
    // not consumed.
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
      return true;
    }
    return false;
  }

  @Override
  public Result executeTaskInBackground(String tag, Bundle params) {
    Context context = getContext();
    // Runs on BackgroundWorker's thread; returning null for a detached fragment or a foreign tag
    // makes onBackgroundTaskCompleted skip the result.
    if (context == null || !tag.equals(mInitTask)) {
      return null;
    }
    // A Result without an error counts as success; no payload is needed.
    return Utils.isOnline(context) ? new Result(null) : new Result(Error.OFFLINE);
  }

  @Override
  public void onBackgroundTaskCompleted(String tag, Result result) {
    // getView() is null once the view is destroyed, so a late result touches no released views.
    if (!tag.equals(mInitTask) || result == null || getView() == null) {
      return;
    }
    if (!result.isSuccess()) {
      showError(result.getErrorMessage());
    } else if (mInitUrl != null && !mInitUrl.isEmpty()) {
      setUrl(mInitUrl);
    }
  }

  /**
   * Evaluates the page's value `name` and hands it on as JSON text, or null when it is undefined
   * or null.
   */
  protected void evalJS(String name, final EvalCallback callback) {
    // The typeof guard avoids a ReferenceError when the page never defined the name:
    // evalJS("user", cb) on a page without user gives cb null, while a string value 'abc' arrives
    // as the JSON text "abc" with its quotes.
    mWebView.evaluateJavascript("(typeof " + name + " === 'undefined') ? null : " + name,
        new ValueCallback<String>() {
          @Override
          public void onReceiveValue(String value) {
            // evaluateJavascript reports a JS null as the text "null"; both that and a Java null
            // become null for the callback.
            callback.onComplete(value == null || value.equals("null") ? null : value);
          }
        });
  }

  public interface EvalCallback {
    void onComplete(String result);
  }

  /**
   * Runs the fragment's start-up task `taskName`, then loads `url` unless it is empty.
   */
  public class CustomWebViewClient extends WebViewClient {
    /**
     * Constructing the client records the start URL and tag on the fragment and starts the
     * start-up task at once; the subclasses build it in onViewCreated after super.onViewCreated,
     * so mWebView exists when the result arrives.
     */
    public CustomWebViewClient(View view, String url, String taskName) {
      mInitUrl = url;
      mInitTask = taskName;
      new BackgroundWorker(getActivity()).executeTask(taskName, null, ExtendWebViewFragment.this);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      // Ends a refresh spinner however the load was started.
      mSwipeContainer.setRefreshing(false);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      // The WebView's error text is shown as is; the WebView is not hidden, so it stays under the
      // error container.
      showError(description);
    }
  }

  public class CustomWebChromeClient extends WebChromeClient {
  }

  public class CustomJavascriptInterface {
    @JavascriptInterface
    public void popUp(final String text) {
      // JavaScript interface methods run on a WebView background thread, so the toast is posted to
      // the main looper, and getContext() is checked there because the fragment may have detached
      // in between.
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          if (getContext() != null) {
            Toast.makeText(getContext(), text, Toast.LENGTH_SHORT).show();
          }
        }
      });
    }
  }
}
