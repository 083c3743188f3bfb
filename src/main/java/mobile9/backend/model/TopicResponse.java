/*
 * Gson target of TopicBackend's reply; messages matter only when topic is null.
 */
package mobile9.backend.model;

public class TopicResponse {
    public Topic topic;
    public GallerySuggestion[] suggestions;
    public GalleryCollection[] collections;
    public FamilyTopic[] families;
    public String[] messages;
}
