/*
 * Gson-read topic with name, family, link and files; FamilyTopic extends it.
 */
package mobile9.backend.model;

public class Topic {
    public String name;
    public String family;
    public String link;
    public File[] files;
}
