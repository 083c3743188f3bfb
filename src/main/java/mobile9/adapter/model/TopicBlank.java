package mobile9.adapter.model;

/**
 * Shown in place of a topic's files when it has none.
 */
public class TopicBlank {
    public String message;

    public TopicBlank(String message) {
        this.message = message;
    }
}
