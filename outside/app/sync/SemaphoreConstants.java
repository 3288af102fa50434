/*
 * Holds the marker objects for the semaphore code, with CANCELLED written into segment slots, plus
 * the segment size and spin-cycle count computed once when the class loads.
 */
package app.sync;

public abstract class SemaphoreConstants {
    public static final int MAX_SPIN_CYCLES = S1.a_2.j("kotlinx.coroutines.semaphore.maxSpinCycles", 100, 12);
    public static final H.g PERMIT = new H.g(9, "PERMIT");
    public static final H.g TAKEN = new H.g(9, "TAKEN");
    public static final H.g BROKEN = new H.g(9, "BROKEN");
    public static final H.g CANCELLED = new H.g(9, "CANCELLED");
    public static final int SEGMENT_SIZE = S1.a_2.j("kotlinx.coroutines.semaphore.segmentSize", 16, 12);
}
