package mobile9.adapter.model;

import mobile9.backend.model.FamilyTopic;
import mobile9.backend.model.GallerySuggestion;

/**
 * A button to a suggestion, or to the tag's topic in another family.
 */
public class ButtonItem {
    public GallerySuggestion suggestion;
    public FamilyTopic topic;

    public ButtonItem(GallerySuggestion suggestion) {
        this.suggestion = suggestion;
    }

    public ButtonItem(FamilyTopic topic) {
        this.topic = topic;
    }
}
