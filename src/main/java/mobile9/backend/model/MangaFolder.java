/*
 * Plain holder for an id, a name and a link, with no behavior.
 */
package mobile9.backend.model;

public class MangaFolder {
    public String id;
    public String name;
    public String link;
}
