package app.bridge;

/**
 * A plain mutable holder of three int counters, each starting at zero.
 */
public final class PlaybackCounters {
    public int first;
    public int second;
    public int third;
}
