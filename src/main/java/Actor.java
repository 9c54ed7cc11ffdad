/** A hidden object of the hidden-object stage: its box, image, and whether it is shown and found. */
final class Actor {
    /**
     * The tests read x, y, width and height by name through reflection.
     */
    int x, y, width, height;
    int image;
    boolean active;
    boolean found;
}
