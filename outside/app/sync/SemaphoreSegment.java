/*
 * Segment of SEGMENT_SIZE atomic slots in which g marks a slot CANCELLED and then calls the
 * inherited h().
 */
package app.sync;

import S1.t_2;

import java.util.concurrent.atomic.AtomicReferenceArray;

public final class SemaphoreSegment extends t_2 {
    public final AtomicReferenceArray slots;

    public SemaphoreSegment(long id, SemaphoreSegment prev, int pointers) {
        super(id, prev, pointers);
        // Slot count is fixed here from SEGMENT_SIZE, the same value f reports, so indexes below
        // f() are in range.
        this.slots = new AtomicReferenceArray<>(SemaphoreConstants.SEGMENT_SIZE);
    }

    @Override
    public final int f() {
        return SemaphoreConstants.SEGMENT_SIZE;
    }

    @Override
    public final void g(int index, w1.h_2 context) {
        this.slots.set(index, SemaphoreConstants.CANCELLED);
        h();
    }

    @Override
    public final String toString() {
        return "SemaphoreSegment[id=" + this.c + ", hashCode=" + hashCode() + ']';
    }
}
