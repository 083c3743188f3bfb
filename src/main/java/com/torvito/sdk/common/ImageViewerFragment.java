/*
 * Shows a single image in the shared WebView page, reusing the base class's start-up check and
 * error handling under its own task tag.
 */
package com.torvito.sdk.common;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.torvito.sdk.R;

/**
 * Shows the image at the "url" argument, zoomable and fitted to the screen.
 */
public class ImageViewerFragment extends ExtendWebViewFragment {
  private static final String TASK_INIT = "image_viewer.init";

  public static ImageViewerFragment newInstance(Bundle args) {
    ImageViewerFragment fragment = new ImageViewerFragment();
    fragment.setArguments(args != null ? args : new Bundle());
    return fragment;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    WebView webView = view.findViewById(R.id.web);
    WebSettings settings = webView.getSettings();
    // Pinch zoom without on-screen buttons, plus overview mode with a wide viewport, so the image
    // starts scaled to the screen width.
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    // newInstance substitutes an empty Bundle for null, so getArguments() is set; a missing url
    // key yields null, and the start-up task then loads nothing.
    webView.setWebViewClient(new CustomWebViewClient(view, getArguments().getString("url"), TASK_INIT));
  }
}
