/*
 * Holds the files a horizontal row shows, taken from a topic or a collection, with a context for
 * building the row; the array is the source's own reference, not a copy.
 */
package mobile9.adapter.model;

import android.content.Context;

import mobile9.backend.model.File;
import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.Topic;

/**
 * A horizontally scrolling row of a topic's or collection's files.
 */
public class OverflowScrollItem {
    public Context context;
    public File[] files;

    public OverflowScrollItem(Context context, Topic topic) {
        this.context = context;
        this.files = topic.files;
    }

    public OverflowScrollItem(Context context, GalleryCollection collection) {
        this.context = context;
        this.files = collection.files;
    }
}
