package com.torvito.sdk.offerwall;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.torvito.sdk.Offerwall;
import com.torvito.sdk.R;
import com.torvito.sdk.backend.GigsApi;
import com.torvito.sdk.backend.NoticeApi;
import com.torvito.sdk.backend.model.NoticeResponse;
import com.torvito.sdk.common.ExtendWebViewFragment;
import com.torvito.sdk.core.Analytics;
import com.torvito.sdk.core.BackgroundWorker;
import com.torvito.sdk.core.Logger;
import com.torvito.sdk.core.Result;
import com.torvito.sdk.util.Utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;

public class OfferwallFragment extends ExtendWebViewFragment implements BackgroundWorker.Callbacks {
    public static final String TAG = "offerwall_fragment_tag";
    static final String CALLBACK_RECEIVER = "offerwall_callback_receiver";
    static final String OFFERWALL_REFRESH_RECEIVER = "offerwall_refresh_receiver";
    static final String OFFERWALL_GIGS_TASK_INIT = "offerwall_init_task";
    static final String SUBMITTED_TASK_ID = "offerwall_submitted_task_id";

    public static final String GIGS_CAT_LINK = "gigs_cat_link";

    /**
     * mStatus starts at HIDE_MENU, so no menu items show until loadGigs accepts the credential on
     * the main page.
     */
    private final int HIDE_MENU = 1;
    private final int SHOW_MENU = 2;

    private NoticeResponse mNoticeResponse;
    private NoticeApi mNoticeApi;

    private Bundle mQueryBundle;
    private String mQuery;
    private String mUrl;

    private View mErrorContainer;
    private TextView mErrorMessage;
    public View mView;
    public int mTaskIdSubmitted;

    private boolean mNeedRefresh;

    private SwipeRefreshLayout mSwipeContainer;
    private WebView mWebView;

    private BackgroundWorker mWorker;

    private final String NORMAL_NETWORK = "none";
    private final String VPN_NETWORK = "vpn";

    private final String QUERY_PARAMS = "query_params";
    private final String OBJ_NOTICE_API = "obj_notice_api";
    private final String TASK_REQUEST_NOTICE = "task_request_notice";

    private final String OBJ_GIGS_API = "obj_gigs_api";
    private int mStatus = HIDE_MENU;

    public OfferwallFragment() {
    }

    public static OfferwallFragment newInstance(Bundle args) {
        if (args == null) {
            args = new Bundle();
        }
        OfferwallFragment fragment = new OfferwallFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null){
            mQuery = getArguments().getString(Offerwall.PARAMS);
            mUrl = getArguments().getString(GIGS_CAT_LINK, null);
        }
        // A category link means this is the task page opened from SubActivity, not the main
        // category page.
        if (mUrl != null) {
            Analytics.setScreenName("OfferwallTasks");
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.offerwall_menu, menu);
        // Every item is hidden first. History and help become visible only in SHOW_MENU.
        for (int i = 0; i < menu.size(); i++){
            menu.getItem(i).setVisible(false);
        }
        if(mStatus == SHOW_MENU) {

            for (int i = 0; i < menu.size(); i++) {
                if(menu.getItem(i).getItemId() == R.id.menu_history ||
                        menu.getItem(i).getItemId() == R.id.menu_help) {
                    menu.getItem(i).setVisible(true);
                }
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Intent intent = new Intent(this.getActivity(), SubActivity.class);

        if (id == android.R.id.home) {
            if(getActivity() != null) {
                getActivity().finish();
            }
            return true;
        } else if (id == R.id.menu_history) {
            intent.putExtra(SubActivity.TYPE, SubActivity.HISTORY_PAGE);
        } else if (id == R.id.menu_help) {
            intent.putExtra(SubActivity.TYPE, SubActivity.HELP_PAGE);
        } else {
            return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_offerwall_webview, container, false);

        if(getActivity() != null) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if(actionBar != null){
                if(mUrl == null) {
                    if(getActivity() instanceof OfferwallActivity) {
                        actionBar.setDisplayShowTitleEnabled(false);
                        actionBar.setDisplayShowHomeEnabled(true);
                        actionBar.setIcon(R.drawable.az_logo);
                        actionBar.setDisplayUseLogoEnabled(true);
                    }
                }else if(mUrl != null) {
                    if(getActivity() instanceof SubActivity) {
                        actionBar.setDisplayShowTitleEnabled(false);
                    }
                }
            }
        }

        mErrorContainer = mView.findViewById(R.id.error);
        mErrorMessage = mView.findViewById(R.id.error_label);
        mSwipeContainer = mView.findViewById(R.id.swipeContainer);
        mWebView = mView.findViewById(R.id.web);
        return mView;
    }

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final WebSettings webSettings = this.mWebView.getSettings();
        webSettings.setAppCacheEnabled(false);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.setWebViewClient(new GigsCustomWebViewClient(mView,
                "", OFFERWALL_GIGS_TASK_INIT));

        mWebView.addJavascriptInterface(new GigsJavascriptInterface(), "gigs");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mWorker = new BackgroundWorker(getActivity());
        // An existing NoticeApi stored in the worker under this key is reused; one is created and
        // stored only if none is found.
        mNoticeApi = (NoticeApi) mWorker.get(OBJ_NOTICE_API);

        if (mNoticeApi == null) {
            mNoticeApi = new NoticeApi(getContext());
            mWorker.put(OBJ_NOTICE_API, mNoticeApi);
        }

        // With no query there is no notice request. A category link loads straight away using the
        // stored notice response; otherwise nothing is loaded.
        if (mQuery == null || mQuery.isEmpty()) {
            if (mUrl != null) {
                mNoticeResponse = NoticeApi.getNoticeResponse(getContext());
                setUrl(mUrl);
            }

            return;
        }

        mQueryBundle = new Bundle();
        mQueryBundle.putString(QUERY_PARAMS, mQuery);
        mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The page's setDraw script is called with the task id reported through CALLBACK_RECEIVER.
        // It is posted to the WebView so it runs on its message queue.
        if(mTaskIdSubmitted > 0) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl("javascript:setDraw(\"" + mTaskIdSubmitted + "\")");
                }
            });
        }

        // The flag is cleared before reloading, so one refresh broadcast causes exactly one reload
        // of the current page.
        if(mNeedRefresh) {
            if(mWebView != null) {
                mNeedRefresh = false;
                mSwipeContainer.setRefreshing(true);
                setUrl(mWebView.getUrl());
            }
        }
    }

    private BroadcastReceiver mCallbackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mTaskIdSubmitted = intent.getIntExtra(SUBMITTED_TASK_ID, 0);
        }
    };

    private BroadcastReceiver mOfferwallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mNeedRefresh = true;
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both receivers are registered here and removed in onDetach, so broadcasts are only
        // handled while the fragment is attached.
        LocalBroadcastManager.getInstance(context).registerReceiver(mCallbackReceiver,
                new IntentFilter(CALLBACK_RECEIVER));
        LocalBroadcastManager.getInstance(context).registerReceiver(mOfferwallReceiver,
                new IntentFilter(OFFERWALL_REFRESH_RECEIVER));
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if(getContext() != null) {
            if (mCallbackReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mCallbackReceiver);
            }
            if (mOfferwallReceiver != null) {
                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mOfferwallReceiver);
            }
        }
    }

    @Override
    public Result executeTaskInBackground(String tag, Bundle params) {
        if(tag.equals(TASK_REQUEST_NOTICE)) {
            String query = params.getString(QUERY_PARAMS);
            HashMap<String, String> map = Utils.queryToHashMap(query);
            // A query without a non-empty app_key and sub_pubid gives an EMPTY result
            // without any network call.
            return !map.containsKey(Offerwall.APP_KEY) || map.get(Offerwall.APP_KEY).isEmpty() || !map.containsKey(Offerwall.USER_ID) || map.get(Offerwall.USER_ID).isEmpty()?new Result(com.torvito.sdk.core.Error.EMPTY):mNoticeApi.request(map);
        }
        return super.executeTaskInBackground(tag, params);
    }

    @Override
    public void onBackgroundTaskCompleted(String tag, Result result) {
        if(tag.equals(TASK_REQUEST_NOTICE)) {
            // On success this returns early, so the superclass is only told about
            // failures.
            if(result != null && result.isSuccess()) {
                mNoticeResponse = (NoticeResponse)result.getResult();
                loadGigs();
                return;
            } else {
                if(result != null) {
                    // EMPTY means the query itself lacks keys, so retrying cannot help
                    // and the retry button is hidden.
                    if(result.getError() == com.torvito.sdk.core.Error.EMPTY) {
                        mView.findViewById(R.id.retry).setVisibility(View.GONE);
                    } else {
                        mErrorMessage.setText(result.getErrorMessage());
                    }
                }
                // With a null result the error container shows whatever message it
                // already holds.
                mErrorContainer.setVisibility(View.VISIBLE);
                if (mSwipeContainer != null) {
                    mSwipeContainer.setRefreshing(false);
                }
            }
        }
        super.onBackgroundTaskCompleted(tag, result);
    }

    private void loadGigs() {
        boolean showNoOffer = true;
        // Debuggable builds skip the is_police check, so offers can be tested locally.
        boolean isStrictDebug = getContext() != null &&
                (getContext().getApplicationInfo().flags &
                        ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        Logger.d("is_police:" + (!isStrictDebug && mNoticeResponse.is_police));
        if(isStrictDebug || !mNoticeResponse.is_police) {
            if (mNoticeResponse.credential.success == true) {
                mErrorContainer.setVisibility(View.GONE);
                if(getActivity() != null) {
                    // The history and help menu is shown only on the main page, not on a category
                    // page.
                    if(mUrl == null) {
                        mStatus = SHOW_MENU;
                        getActivity().invalidateOptionsMenu();
                    }else{
                        mStatus = HIDE_MENU;
                        getActivity().invalidateOptionsMenu();
                    }
                }
                // Gigs load only when they are enabled and no VPN or proxy is detected. Otherwise
                // control falls through to the "no offer" error. For example, a valid credential
                // with tun0 up ends with error_no_offer and a hidden WebView.
                if (mNoticeResponse.enable.enable_gigs) {
                    if(getNetworkType().equals(NORMAL_NETWORK)) {
                        if (mUrl != null) {
                            setUrl(mUrl);
                        } else {
                            setUrl(GigsApi.getCategoryUrl());
                        }
                        return;
                    }
                }

            } else if (mNoticeResponse.credential.msg.isEmpty() == false) {
                mErrorMessage.setText(mNoticeResponse.credential.msg);
                showNoOffer = false;
            }
        }
        if (showNoOffer == true) {
            mErrorMessage.setText(R.string.error_no_offer);
        }
        mErrorContainer.setVisibility(View.VISIBLE);
        if (mSwipeContainer != null) {
            mSwipeContainer.setRefreshing(false);
        }
        mWebView.setVisibility(View.GONE);
    }

    public void onClick(View v) {
        if(v.getId() == R.id.retry) {
            // A category page already has its notice response, so it re-runs loadGigs. The main
            // page re-sends the notice request.
            if(mUrl != null) {
                loadGigs();
            }else{
                mWorker.executeTask(TASK_REQUEST_NOTICE, mQueryBundle, this);
            }

            if(mErrorContainer != null) {
                mErrorContainer.setVisibility(View.GONE);
            }
            if (mSwipeContainer != null) {
                mSwipeContainer.setRefreshing(true);
            }
        }
    }

    public void onRefresh() {
        loadGigs();
    }

    private class GigsJavascriptInterface extends CustomJavascriptInterface {
        private GigsJavascriptInterface() {
            super();
        }

        @JavascriptInterface
        public void performClick(String data, int type) {
            Intent task = new Intent(getContext(), SubActivity.class);
            task.putExtra(SubActivity.TYPE, SubActivity.GIGS_ITEM_PAGE);
            task.putExtra(OfferwallFragmentGigsItem.GIGS_LINK, data);
            startActivity(task);
        }
    }

    private class GigsCustomWebViewClient extends ExtendWebViewFragment.CustomWebViewClient
    {
        GigsCustomWebViewClient(View view, String url, String taskName){
            super(view, url, taskName);
        }
    }

    public boolean onBackPressed() {
        // The return value is read by OfferwallActivity. A false result lets the activity handle
        // back itself.
        boolean canGoBack = mWebView.canGoBack();
        if(canGoBack) {
            mWebView.goBack();
            mSwipeContainer.setRefreshing(true);
        }
        return canGoBack;
    }

    private String getNetworkType()
    {
        // Any VPN or proxy sign is reported as "vpn", and loadGigs treats anything other than
        // "none" as no offers.
        return isOpenVPN() || getProxyDetails() != null ? VPN_NETWORK:NORMAL_NETWORK;
    }

    /**
     * function to get OpenVPN status
     * @return true if using, false if not
     */
    private boolean isOpenVPN() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Only an interface named tun0 that is up and has addresses counts. A
                // SocketException is treated as no VPN.
                if (networkInterface.isUp() && networkInterface.getInterfaceAddresses().size() != 0) {
                    if (networkInterface.getName().equalsIgnoreCase("tun0")) {
                        return true;
                    }
                }
            }
        } catch (SocketException ignored) { }
        return false;
    }

    /**
     * function to get Proxy Details
     * @return proxy host and port, or null if no proxy is set
     */
    private String getProxyDetails() {
        String proxyAddress;
        String proxyPort;
        String proxyDetails = null;
        try {
            // If the host property is unset, the call on it throws, the exception is caught and
            // null is returned. The literal "null" also counts as unset.
            proxyAddress = System.getProperty("http.proxyHost");
            proxyPort = System.getProperty("http.proxyPort");
            if (!proxyAddress.equalsIgnoreCase("null") && !proxyAddress.isEmpty()) {
                proxyDetails = proxyAddress;
            }
            if (proxyDetails != null && !proxyPort.equalsIgnoreCase("null") && !proxyPort.equalsIgnoreCase("0")) {
                proxyDetails += ":" + proxyPort;
            }
        } catch (Exception ignored) { }
        return proxyDetails;
    }
}
