/*
 * Loads the URL passed under SubActivity.URL in the shared WebView fragment after its start-up
 * check.
 */
package com.torvito.sdk.offerwall;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.torvito.sdk.R;
import com.torvito.sdk.common.ExtendWebViewFragment;

/**
 * Any other page: loads the "url" argument.
 */
public class WebviewFragment extends ExtendWebViewFragment {
    private static final String TASK_INIT = "webview_fragment.init";

    public static WebviewFragment newInstance(Bundle args) {
        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(args != null ? args : new Bundle());
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.web);
        webView.setWebViewClient(new CustomWebViewClient(view, getArguments().getString(SubActivity.URL), TASK_INIT));
        // Installs an empty chrome client, so only WebChromeClient's default behavior applies.
        webView.setWebChromeClient(new CustomWebChromeClient());
    }
}
