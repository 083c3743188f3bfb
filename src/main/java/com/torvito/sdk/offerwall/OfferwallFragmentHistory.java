/*
 * Shows the gigs history page through the base WebView fragment and reloads it when a local
 * broadcast with the refresh action arrives. The receiver is registered in onAttach and
 * unregistered in onDetach, so it fires only while the fragment is attached. The view check stops
 * it from reloading before the view exists or after it is destroyed.
 */
package com.torvito.sdk.offerwall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.webkit.WebView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.common.ExtendWebViewFragment;

/**
 * The history page; reloads when a gig page reports a submitted task.
 */
public class OfferwallFragmentHistory extends ExtendWebViewFragment {
    /**
     * Action of the local broadcast that triggers a reload; package-private, so it is shared
     * within the offerwall package.
     */
    static final String HISTORY_REFRESH_RECEIVER = "offerwall_gigs_history_refresh";
    private static final String TASK_INIT = "history_webview.init";

    private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With no view, onRefresh would reach WebView fields that are not yet set, so the
            // broadcast is ignored.
            if (getView() != null) {
                onRefresh();
            }
        }
    };

    public static OfferwallFragmentHistory newInstance(String params) {
        OfferwallFragmentHistory fragment = new OfferwallFragmentHistory();
        Bundle args = new Bundle();
        args.putString(Offerwall.PARAMS, params);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        WebView webView = view.findViewById(R.id.web);
        // The history URL comes from GigsApi, not from the fragment's arguments.
        webView.setWebViewClient(new CustomWebViewClient(view, GigsApi.getHistoryUrl(), TASK_INIT));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        LocalBroadcastManager.getInstance(context).registerReceiver(mRefreshReceiver,
                new IntentFilter(HISTORY_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getContext() != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mRefreshReceiver);
        }
    }
}
