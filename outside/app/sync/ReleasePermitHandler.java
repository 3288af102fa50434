/*
 * Callback holding an OwnedMutex that releases it when f is invoked; the value passed to f is not
 * read.
 */
package app.sync;

import E1.l_2;

import F1.i_2;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class ReleasePermitHandler extends i_2 implements l_2 {
    public final int mode;
    public final OwnedMutex semaphore;

    public ReleasePermitHandler(OwnedMutex semaphore, PermitContinuation continuation, int mode) {
        super(1);
        this.mode = mode;
        this.semaphore = semaphore;
    }

    @Override
    public final Object f(Object value) {
        // Mode 0 only unlocks. Any other mode, such as the 1 that PermitContinuation passes, first
        // resets OWNER to null and then unlocks.
        switch (this.mode) {
            case 0:
                this.semaphore.unlock(null);
                return u1.g.a;
            default:
                AtomicReferenceFieldUpdater atomicReferenceFieldUpdater = OwnedMutex.OWNER;
                OwnedMutex d2 = this.semaphore;
                atomicReferenceFieldUpdater.set(d2, null);
                d2.unlock(null);
                return u1.g.a;
        }
    }
}
