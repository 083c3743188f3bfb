/*
 * Plain holder pairing a tag with its link, with no behavior.
 */
package mobile9.backend.model;

public class TagResult {
    public String tag;
    public String link;
}
