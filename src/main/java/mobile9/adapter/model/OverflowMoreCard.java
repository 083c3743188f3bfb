package mobile9.adapter.model;

import mobile9.backend.model.GalleryCollection;
import mobile9.backend.model.Topic;

/**
 * The card after a section's first files that opens the whole topic or collection.
 */
public class OverflowMoreCard {
    public Topic topic;
    public GalleryCollection collection;

    public OverflowMoreCard(Topic topic) {
        this.topic = topic;
    }

    public OverflowMoreCard(GalleryCollection collection) {
        this.collection = collection;
    }
}
