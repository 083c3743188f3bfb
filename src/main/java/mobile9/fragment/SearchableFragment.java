package mobile9.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import mobile9.core.BackgroundWorker;
import mobile9.core.Result;

/**
 * A screen that scopes the app's search while it shows: by tag, section and family.
 */
public class SearchableFragment extends Fragment implements BackgroundWorker.Callbacks {
    protected String searchTag;
    protected String searchSectionId;
    protected String searchFamilyId;

    @Override
    public Result onRequestResult(String id, Bundle args) {
        return null;
    }

    @Override
    public void onRequestFinished(String id, Result result) {
    }
}
