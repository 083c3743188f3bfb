package com.torvito.sdk.offerwall;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.torvito.sdk.R;
import com.torvito.sdk.core.Analytics;

public class OfferwallActivity extends AppCompatActivity {
    protected static final boolean isLive = true;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offerwall);
        Intent intent = getIntent();
        Bundle arguments = new Bundle();
        arguments.putAll(intent.getExtras());
        OfferwallFragment fragment = OfferwallFragment.newInstance(arguments);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_placeholder, fragment, OfferwallFragment.TAG).commit();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        Analytics.setScreenName("OfferwallCategory");
    }

    public void onBackPressed() {
        boolean handled = false;
        if(getSupportFragmentManager() != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(OfferwallFragment.TAG);
            if(fragment != null) {
                if(fragment instanceof OfferwallFragment){
                    handled = ((OfferwallFragment) fragment).onBackPressed();
                }
            }
        }
        // The fragment gets the first chance to handle back. The activity only handles back when
        // the fragment returns false.
        if(!handled) {
            super.onBackPressed();
        }
    }

    public static boolean getIsLive(){
        return isLive;
    }
}
