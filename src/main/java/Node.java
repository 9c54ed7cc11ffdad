/** A map cell's reveal state and the time its animation started. */
final class Node {
    short state;
    /**
     * Stored beside the state so the animation's elapsed time can be derived.
     */
    int startTime;
}
