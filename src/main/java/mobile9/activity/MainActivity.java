/*
 * Hosts one screen at a time in the container. On first creation it chooses the topic or update
 * screen from the launching intent's extras, and later TopicFragment callbacks arrive here through
 * Listener. Each request to open a topic, collection, suggestion or manga folder becomes the same
 * topic_info argument bundle and is pushed onto the back stack, so Back returns to the previous
 * screen. Files are not shown in the app but handed to whatever activity views their link.
 */
package mobile9.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import mobile9.R;
import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.GallerySuggestion;
import mobile9.backend.model.MangaFolder;
import mobile9.backend.model.TagResult;
import mobile9.backend.model.Topic;
import mobile9.core.App;
import mobile9.fragment.TopicFragment;
import mobile9.fragment.UpdateFragment;

/**
 * The launcher: shows the screen its intent's extras name (topic_info or update_info), else the
 * home header, and opens what the topic screen's items lead to.
 */
public class MainActivity extends AppCompatActivity implements TopicFragment.Listener {
    public Toolbar toolbar;
    public View homeHeader;
    public View pageHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        homeHeader = findViewById(R.id.home_header);
        pageHeader = findViewById(R.id.page_header);

        Bundle extras = getIntent().getExtras();
        // Skipped on recreation, because the fragment manager restores the shown fragment itself
        // and adding it again would stack a duplicate; with no extras nothing is added and the
        // home header stays.
        if (savedInstanceState == null && extras != null) {
            if (extras.containsKey("topic_info")) {
                // The start screen is not added to the back stack, so Back from it leaves the
                // activity.
                show(TopicFragment.newInstance(extras), false);
            } else if (extras.containsKey("update_info")) {
                // The update screen hides the home header; the topic screen keeps it.
                homeHeader.setVisibility(View.GONE);
                show(UpdateFragment.newInstance(extras), false);
            }
        }
    }

    private void show(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /** Opens a topic screen on the link under the tag, scoped by the family and section given. */
    private void openTopicScreen(String tag, String link, String familyId, String sectionId) {
        TagResult tagResult = new TagResult();
        tagResult.tag = tag;
        tagResult.link = link;

        Bundle args = new Bundle();
        // Serialized with the same Gson that TopicAdapter uses to parse a topic_info string back
        // into a TagResult, so the key and type must match on both sides.
        args.putString("topic_info", App.getGson().toJson(tagResult));
        args.putString("family_id", familyId);
        args.putString("section_id", sectionId);
        show(TopicFragment.newInstance(args), true);
    }

    @Override
    public void openTopic(Topic topic, String tag, String sectionId) {
        openTopicScreen(tag, topic.link, topic.family, sectionId);
    }

    @Override
    public void openCollection(GalleryCollection collection) {
        openTopicScreen(collection.name, collection.link, collection.family, null);
    }

    @Override
    public void openSuggestion(GallerySuggestion suggestion) {
        // A suggestion opens at its popular link.
        openTopicScreen(suggestion.name, suggestion.links.popular, suggestion.family, null);
    }

    @Override
    public void openManga(MangaFolder folder) {
        // The family is fixed to "manga" instead of being read from the folder.
        openTopicScreen(folder.name, folder.link, "manga", null);
    }

    @Override
    public void openFile(File file) {
        // The system picks which activity views the link.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(file.link)));
    }
}
