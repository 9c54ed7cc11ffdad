/** A bonus arrow of the board stage: kind (0 free, 2 fading, or a direction), position, life and step accumulator. */
final class Element {
    /**
     * Only 0 and 2 are fixed meanings; other values give a direction.
     */
    short kind;
    int posX, posY;
    int life;
    int accum;
}
