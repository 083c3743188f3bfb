package mobile9.adapter.model;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.Topic;

/**
 * A section's title: a topic's or collection's name (which opens it), or a plain text.
 */
public class HeaderItem {
    public Topic topic;
    public GalleryCollection collection;
    public String title;

    public HeaderItem(Topic topic) {
        this.topic = topic;
        this.title = topic.name;
    }

    public HeaderItem(GalleryCollection collection) {
        this.collection = collection;
        this.title = collection.name;
    }

    public HeaderItem(String title) {
        this.title = title;
    }
}
