package mobile9.backend.model;

/**
 * A gallery file: its name shows on a card, its link opens it, its audio (if any) plays.
 */
public class File {
    public String name;
    public String link;
    public String audio;
}
