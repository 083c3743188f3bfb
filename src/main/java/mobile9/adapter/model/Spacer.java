package mobile9.adapter.model;

/**
 * Room at the end of the list.
 */
public class Spacer {
}
