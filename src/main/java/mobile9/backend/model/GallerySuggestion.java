/*
 * Gson-read suggestion with name, family, manga_id and a popular link.
 */
package mobile9.backend.model;

public class GallerySuggestion {
    public String name;
    public String family;
    public String manga_id;
    public Links links;

    public static class Links {
        public String popular;
    }
}
