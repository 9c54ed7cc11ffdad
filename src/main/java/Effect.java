/** A flying block of the board stage: position, 24.8 arc progress and its colour bit. */
final class Effect {
    short x, y;
    /**
     * 24.8 fixed point, so 256 is one whole unit of arc progress.
     */
    int progress;
    int kind;
}
