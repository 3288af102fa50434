package app.bridge;

/** Where the advert rotation stands: the next hot and cold frame, and the turns taken. */
public final class RotationState {
    public int hotIndex;
    public int coldIndex;
    public int turnCount;
}
