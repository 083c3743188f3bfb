package mobile9.backend.model;

/**
 * The same tag's topic in another family's gallery.
 */
public class FamilyTopic extends Topic {
}
