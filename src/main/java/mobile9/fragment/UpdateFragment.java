/*
 * Turns the "update_info" JSON argument into an UpdateResponse and drives the Update helper with
 * it. On each resume it either offers installation of an already downloaded file, starts a
 * download if none is running, or leaves the views alone while one is in progress. Progress and
 * finish callbacks from Update then redraw the bar, message and buttons. A successful download
 * both shows the install button and starts installation at once, and a failed one shows retry.
 */
package mobile9.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import mobile9.R;
import mobile9.backend.model.UpdateResponse;
import mobile9.common.Update;
import mobile9.core.App;

/**
 * Downloads an update and offers to install it. The fragment is Update's listener only between
 * onStart and onStop.
 */
public class UpdateFragment extends Fragment implements View.OnClickListener, Update.Listener {
    /**
     * Null when no "update_info" argument was given; the install paths read its force_migrate
     * field directly.
     */
    private UpdateResponse updateInfo;

    private ProgressBar progressBar;
    private TextView messageView;
    private Button installButton;
    private Button retryButton;

    public static UpdateFragment newInstance(Bundle args) {
        UpdateFragment fragment = new UpdateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            String json = args.getString("update_info");
            if (json != null) {
                updateInfo = App.getGson().fromJson(json, UpdateResponse.class);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update, container, false);

        progressBar = view.findViewById(R.id.progress);
        messageView = view.findViewById(R.id.message);
        installButton = view.findViewById(R.id.install);
        retryButton = view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        Update.setListener(this);

        installButton.setOnClickListener(this);
        retryButton.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If a download is already running, neither branch runs and the views wait for the next
        // progress callback.
        if (Update.isDownloaded(getContext(), updateInfo)) {
            progressBar.setVisibility(View.GONE);
            messageView.setText(R.string.new_version_ready);
            installButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);
        } else if (!Update.isDownloading()) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
            messageView.setText(R.string.downloading_update);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.GONE);

            Update.download(updateInfo);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        Update.setListener(null);

        installButton.setOnClickListener(null);
        retryButton.setOnClickListener(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.install: {
                // The third argument is true whenever the response carries any force_migrate
                // value.
                Update.install(getContext(), updateInfo, updateInfo.force_migrate != null);
                break;
            }

            case R.id.retry: {
                Update.download(updateInfo);
                break;
            }
        }
    }

    @Override
    public final void onDownloadProgress(int downloaded, int length, boolean error) {
        // Update may call back after the fragment has left its activity; views and string
        // resources are only touched while it is added.
        if (!isAdded()) {
            return;
        }

        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(false);
        progressBar.setMax(length);
        progressBar.setProgress(downloaded);
        // E.g. 512 of 2048 bytes gives 0.25 × 100 = 25, shown through the
        // downloading_update_percent pattern.
        messageView.setText(String.format(getString(R.string.downloading_update_percent), Math.round(((float) downloaded / length) * 100.0)));
        installButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);
    }

    @Override
    public final void onDownloadFinished(boolean success, boolean prepared) {
        if (!isAdded()) {
            return;
        }

        if (success) {
            progressBar.setVisibility(View.GONE);
            messageView.setText(R.string.new_version_ready);
            installButton.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.GONE);

            Update.install(getContext(), updateInfo, updateInfo.force_migrate != null);
        } else {
            // Setting max to 0 empties the bar; the message text is left as it was and the retry
            // button restarts the download.
            progressBar.setProgress(0);
            progressBar.setMax(0);
            progressBar.setIndeterminate(false);
            installButton.setVisibility(View.GONE);
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onStateChanged(boolean prepared, boolean downloading) {}
}
