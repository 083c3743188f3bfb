/*
 * Shows the content for one tag by reading the tag, family and section from the arguments,
 * fetching a TopicResponse through a BackgroundWorker, and flattening it into the adapter's item
 * list on a six-column grid. The backend and adapter are cached in the worker under keys built
 * from tag, family, section and source type, so a fragment recreated with the same arguments
 * reuses loaded items and skips the fetch. onDestroy clears those entries. onRequestResult fetches
 * and builds items, then posts the change notification to the main looper, while onRequestFinished
 * switches the loading and error views. Item clicks go to the host's Listener, and audio playback
 * goes through AudioPlayer.
 */
package mobile9.fragment;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.LinkedHashMap;

import mobile9.R;
import mobile9.activity.MainActivity;
import mobile9.adapter.TopicAdapter;
import mobile9.adapter.layout.TopicSpanSizeLookup;
import mobile9.adapter.model.ButtonItem;
import mobile9.adapter.model.FileCardItem;
import mobile9.adapter.model.HeaderItem;
import mobile9.adapter.model.OverflowMoreCard;
import mobile9.adapter.model.OverflowScrollItem;
import mobile9.adapter.model.Spacer;
import mobile9.adapter.model.TopicBlank;
import mobile9.backend.TopicBackend;
import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.backend.model.TopicResponse;
import mobile9.common.AudioPlayer;
import mobile9.common.ScreenSize;
import mobile9.core.Analytics;
import mobile9.core.App;
import mobile9.core.BackgroundWorker;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.util.ResourcesUtil;

public class TopicFragment extends SearchableFragment implements View.OnClickListener, TopicAdapter.Listener, BackgroundWorker.Callbacks {
    /**
     * Implemented by the hosting context and picked up in onAttach; each method is a navigation
     * request raised by a click in the list.
     */
    public interface Listener {
        void openTopic(Topic topic, String tag, String sectionId);
        void openCollection(GalleryCollection collection);
        void openSuggestion(GallerySuggestion suggestion);
        void openFile(File file);
        void openManga(MangaFolder folder);
    }

    private String sectionId;
    private String familyId;
    private TagResult tagResult;
    /**
     * 0 when neither id is given, 1 for a section, 2 for a family; when both ids are non-empty the
     * family check runs last, so the value ends as 2.
     */
    private int sourceType;

    /**
     * Base prefixes only; onCreate appends tag, family, section and source type, e.g. tag "cats"
     * in section "wallpapers" with no family gives "topic_backend.cats.null.wallpapers.1".
     */
    private String backendKey = "topic_backend";
    private String adapterKey = "topic_adapter";

    private TopicBackend backend;
    private BackgroundWorker worker;

    private TopicAdapter adapter;
    private RecyclerView list;
    private View loadingView;
    private ProgressBar loadingIndicator;
    private View errorView;
    private TextView errorLabel;
    private Button retryButton;

    private Listener listener;

    /**
     * The bundle should carry "topic_info" (TagResult JSON), plus "family_id" and/or "section_id";
     * the whole bundle is also handed to the TopicAdapter.
     */
    public static TopicFragment newInstance(Bundle args) {
        TopicFragment fragment = new TopicFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // topic_info is required in practice: the key building at the end of onCreate and
            // later lifecycle methods dereference tagResult.
            String jsonInfo = args.getString("topic_info");
            if (jsonInfo != null) {
                tagResult = App.getGson().fromJson(jsonInfo, TagResult.class);
            }

            familyId = args.getString("family_id");
            sectionId = args.getString("section_id");

            if (sectionId != null && !sectionId.isEmpty()) {
                sourceType = 1;
                searchSectionId = sectionId;
            }

            // Runs after the section check, so a family overrides sourceType 1 with 2.
            if (familyId != null && !familyId.isEmpty()) {
                sourceType = 2;
                searchFamilyId = familyId;
            }

            boolean hasSection = sectionId != null && !sectionId.isEmpty();
            boolean hasFamily = searchFamilyId != null && !searchFamilyId.isEmpty();
            boolean isMusic = hasFamily && searchFamilyId.equals("music");

            // The music family is browsed as a section of its own
            if (!hasSection && hasFamily && isMusic) {
                sectionId = familyId;
                searchSectionId = searchFamilyId;
            }
        }

        // Built after the music substitution, so a music family fragment's keys carry "music" as
        // the section too.
        backendKey = String.format("%s.%s.%s.%s.%s", backendKey, tagResult.tag, familyId, sectionId, sourceType);
        adapterKey = String.format("%s.%s.%s.%s.%s", adapterKey, tagResult.tag, familyId, sectionId, sourceType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);

        list = view.findViewById(R.id.list);

        Resources res = getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Center the list horizontally in landscape
            int extraPadding = (ScreenSize.getWidth() - res.getDimensionPixelSize(R.dimen.screen_width)) / 2;
            // E.g. a 1920px wide screen with screen_width 1200px gives 360px extra per side; with
            // list_padding 16px each side gets 376px.
            int listPadding = extraPadding + res.getDimensionPixelSize(R.dimen.list_padding);
            list.setPadding(listPadding, 0, listPadding, 0);
        }

        loadingView = view.findViewById(R.id.loading);
        loadingIndicator = view.findViewById(R.id.loading_indicator);
        errorView = view.findViewById(R.id.error);
        errorLabel = view.findViewById(R.id.error_label);
        retryButton = view.findViewById(R.id.retry);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        worker = new BackgroundWorker(getActivity());

        // A backend stored under the same key is reused rather than recreated, keeping one backend
        // per tag, family, section and source type.
        backend = (TopicBackend) worker.get(backendKey);
        if (backend == null) {
            backend = new TopicBackend(familyId, sectionId, sourceType);
            worker.put(backendKey, backend);
        }

        // A reused adapter still holds its items, so onResume sees a nonzero count and shows the
        // list without loading again.
        adapter = (TopicAdapter) worker.get(adapterKey);
        if (adapter == null) {
            adapter = new TopicAdapter(getContext(), this, getArguments());
            worker.put(adapterKey, adapter);
        }

        Context context = getContext();
        // Six spans per row; TopicSpanSizeLookup decides, from the adapter, how many spans each
        // item takes.
        GridLayoutManager layout = new GridLayoutManager(context, 6);
        layout.setSpanSizeLookup(new TopicSpanSizeLookup(adapter));

        list.setLayoutManager(layout);
        list.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the host does not implement Listener the field stays null and every click callback
        // returns early.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Search is scoped to this tag only while the fragment is visible. onStop clears it.
        searchTag = tagResult.tag;

        retryButton.setOnClickListener(this);

        // The adapter receives AudioPlayer events only for the ringtones or music sections or the
        // ringtones or notifications families; onStop unregisters it, so only a started fragment
        // gets them.
        if ((sectionId != null && sectionId.equals("ringtones")) ||
                (sectionId != null && sectionId.equals("music")) ||
                (familyId != null && (familyId.equals("ringtones") || familyId.equals("notifications")))) {
            AudioPlayer.setListener(adapter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        searchTag = null;

        retryButton.setOnClickListener(null);
        AudioPlayer.setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The host must be MainActivity, since the cast and its toolbar and header fields are used
        // directly.
        MainActivity activity = (MainActivity) getActivity();

        Toolbar toolbar = activity.toolbar;
        toolbar.setTitle(tagResult.tag);
        toolbar.setVisibility(View.VISIBLE);

        activity.homeHeader.setVisibility(View.GONE);
        activity.pageHeader.setVisibility(View.VISIBLE);

        // section_id takes precedence over family_id; insertion order keeps topic as the last
        // parameter.
        LinkedHashMap<String, String> param = new LinkedHashMap<>();
        if (sectionId != null) {
            param.put("section_id", sectionId);
        } else if (familyId != null) {
            param.put("family_id", familyId);
        }

        param.put("topic", tagResult.tag);

        Analytics.trackScreen(getClass().getSimpleName(), param);

        // A failed load adds no items, so every resume after a failure retries the fetch.
        if (adapter.getItemCount() == 0) {
            loadItems();
        } else {
            list.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clears the shared adapter and removes both worker entries so the next fragment for these
        // keys starts fresh; the HTTP request and the worker task are cancelled by their tag and
        // id.
        if (adapter != null) {
            adapter.items.clear();
            adapter.listener = null;
        }

        if (backend != null) {
            Http.cancel(backend.getRequestTag());
        }

        if (worker != null) {
            worker.cancel("topic_backend.get_items");

            worker.remove(adapterKey);
            worker.remove(backendKey);
        }
    }

    /**
     * Hides any previous error and shows the spinner; the worker later calls onRequestResult and
     * onRequestFinished with the same id.
     */
    private void loadItems() {
        errorView.setVisibility(View.GONE);
        loadingIndicator.setVisibility(View.VISIBLE);

        Bundle args = new Bundle();
        args.putString("topic", tagResult.tag);

        String link = tagResult.link;
        if (link != null && !link.isEmpty()) {
            args.putString("link", link);
        }

        worker.execute("topic_backend.get_items", args, this);
    }

    @Override
    public final Result onRequestResult(String id, Bundle args) {
        if (id.equals("topic_backend.get_items")) {
            Result result = backend.getItems(args);
            if (result.isSuccess()) {
                TopicResponse response = (TopicResponse) result.data;

                if (response.topic != null) {
                    // adapter.family must be set here because the file branch below compares it
                    // directly.
                    adapter.family = response.topic.family;
                }

                if (response.suggestions != null && response.suggestions.length > 0) {
                    for (GallerySuggestion suggestion : response.suggestions) {
                        adapter.items.add(new ButtonItem(suggestion));
                    }
                }

                if (response.topic != null && response.topic.files != null) {
                    // An empty file list yields one TopicBlank with the server's first message, or
                    // the no_file string when there are none; messages must be non-null for the
                    // length check.
                    if (response.topic.files.length == 0) {
                        String message;
                        if (response.messages.length > 0) {
                            message = response.messages[0];
                        } else {
                            message = ResourcesUtil.getString(R.string.no_file);
                        }

                        adapter.items.add(new TopicBlank(message));
                    } else {
                        if (sectionId != null && sectionId.equals("music")) {
                            adapter.items.add(new HeaderItem(response.topic.name));
                        } else {
                            adapter.items.add(new HeaderItem(response.topic));
                        }

                        // Audio families get individual file cards; every other family gets a
                        // single horizontal OverflowScrollItem for the whole topic.
                        if (adapter.family.equals("ringtones") || adapter.family.equals("notifications") || adapter.family.equals("music")) {
                            // A per-row value of 1 is replaced by the general maximum, e.g. if
                            // that maximum is 4, four cards are shown instead of one.
                            int maxItem = FileCardItem.getSectionItemPerRow(adapter.family);
                            if (maxItem == 1) {
                                maxItem = FileCardItem.getMaxItemPerRow();
                            }

                            // Music sections list every file, other audio sections only one row
                            int count = 0;
                            for (File file : response.topic.files) {
                                // count only advances on the non-music path, so the break never
                                // fires for music and every file gets a card built with the true
                                // flag.
                                if (sectionId == null || !sectionId.equals("music")) {
                                    adapter.items.add(new FileCardItem(file));

                                    if (++count >= maxItem) {
                                        break;
                                    }
                                } else {
                                    adapter.items.add(new FileCardItem(file, true));
                                }
                            }

                            // A "more" card is added only for a non-null, non-music section; with
                            // no section id no card follows the files.
                            if (sectionId != null && !sectionId.equals("music")) {
                                adapter.items.add(new OverflowMoreCard(response.topic));
                            }
                        } else {
                            adapter.items.add(new OverflowScrollItem(adapter.context, response.topic));
                        }
                    }
                }

                if (response.collections != null && response.collections.length > 0) {
                    for (GalleryCollection collection : response.collections) {
                        adapter.items.add(new HeaderItem(collection));

                        String family = collection.family;
                        // Ringtones and notifications are decided by the collection's own family,
                        // but music by the topic's family, and then family is forced to "music" so
                        // the per-row count uses the music setting.
                        if (family.equals("ringtones") || family.equals("notifications") || adapter.family.equals("music")) {
                            if (adapter.family.equals("music")) {
                                family = "music";
                            }

                            int maxItem = FileCardItem.getSectionItemPerRow(family);
                            if (maxItem == 1) {
                                maxItem = FileCardItem.getMaxItemPerRow();
                            }

                            int count = 0;
                            for (File file : collection.files) {
                                adapter.items.add(new FileCardItem(file));

                                if (++count >= maxItem) {
                                    break;
                                }
                            }

                            // Every card-style collection ends with a "more" card after at most
                            // maxItem files.
                            adapter.items.add(new OverflowMoreCard(collection));
                        } else {
                            adapter.items.add(new OverflowScrollItem(adapter.context, collection));
                        }
                    }
                }

                if (response.families != null && response.families.length > 0) {
                    // The tag is inserted into the localized topic_in_other_gallery pattern as its
                    // format argument.
                    String header = String.format(ResourcesUtil.getString(R.string.topic_in_other_gallery), adapter.tagResult.tag);
                    adapter.items.add(new HeaderItem(header));

                    for (FamilyTopic item : response.families) {
                        adapter.items.add(new ButtonItem(item));
                    }
                }

                adapter.items.add(new Spacer());
                // Items were changed in place above; the refresh is posted to the main looper so
                // the RecyclerView is notified on the UI thread.
                new Handler(Looper.getMainLooper()).post(new TopicAdapter.NotifySetChanged(adapter));
            }

            return result;
        }

        return super.onRequestResult(id, args);
    }

    @Override
    public final void onRequestFinished(String id, Result result) {
        if (id.equals("topic_backend.get_items")) {
            loadingIndicator.setVisibility(View.GONE);

            if (result.isSuccess()) {
                loadingView.setVisibility(View.GONE);
                list.setVisibility(View.VISIBLE);
            } else {
                errorLabel.setText(result.getMessage());

                // Once hidden for a CUSTOM error the retry button is not shown again by this
                // fragment.
                if (result.error == mobile9.core.Error.CUSTOM) {
                    retryButton.setVisibility(View.GONE);
                }

                errorView.setVisibility(View.VISIBLE);
            }
        } else {
            super.onRequestFinished(id, result);
        }
    }

    @Override
    public void onClick(View view) {
        // Only the retry button is registered with this listener, so other ids are ignored.
        if (view.getId() != R.id.retry) {
            return;
        }

        loadItems();
    }

    @Override
    public final void onSuggestionClick(GallerySuggestion suggestion) {
        if (listener == null) {
            return;
        }

        // Manga suggestions are turned into a MangaFolder built from the manga id, name and
        // popular link, and open the manga screen instead.
        if (suggestion.family.equals("manga")) {
            MangaFolder folder = new MangaFolder();

            folder.id = suggestion.manga_id;
            folder.name = suggestion.name;
            folder.link = suggestion.links.popular;

            listener.openManga(folder);
        } else {
            listener.openSuggestion(suggestion);
        }
    }

    @Override
    public final void onTopicClick(Topic topic) {
        if (listener == null) {
            return;
        }

        // Passes this fragment's tag and section along so the opened topic keeps the same context.
        listener.openTopic(topic, tagResult.tag, sectionId);
    }

    @Override
    public final void onCollectionClick(GalleryCollection collection) {
        if (listener == null) {
            return;
        }

        listener.openCollection(collection);
    }

    @Override
    public final void onFileClick(File file) {
        if (listener == null) {
            return;
        }

        listener.openFile(file);
    }

    @Override
    public final void onFilePlay(File file) {
        // Plays directly through AudioPlayer without needing the host Listener.
        AudioPlayer.play(file);
    }
}
