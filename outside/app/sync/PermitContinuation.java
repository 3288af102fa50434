/*
 * Wraps a delegate continuation for an OwnedMutex. g forwards to the delegate but attaches a
 * handler that clears OWNER and unlocks the mutex; every other method passes straight through to
 * the delegate.
 */
package app.sync;

import E1.l_2;

import N1.p0_2;

import S1.t_2;

public final class PermitContinuation implements N1.e_2, p0_2 {
    public final N1.f_2 delegate;
    public final OwnedMutex semaphore;

    public PermitContinuation(OwnedMutex semaphore, N1.f_2 delegate) {
        this.semaphore = semaphore;
        this.delegate = delegate;
    }

    @Override
    public final void a(t_2 segment, int index) {
        this.delegate.a(segment, index);
    }

    @Override
    public final H.g g(Object obj, l_2 function) {
        u1.g t1 = (u1.g) obj;
        OwnedMutex d2 = this.semaphore;
        // Mode 1 makes the handler reset OWNER to null before calling unlock(null).
        ReleasePermitHandler releasePermitHandler = new ReleasePermitHandler(d2, this, 1);
        H.g chatEvent = this.delegate.g(t1, releasePermitHandler);
        // A non-null result from the delegate also resets OWNER to null at once.
        if (chatEvent != null) {
            OwnedMutex.OWNER.set(d2, null);
        }
        return chatEvent;
    }

    @Override
    public final w1.h_2 getContext() {
        return this.delegate.l;
    }

    @Override
    public final void l(Object obj) {
        this.delegate.l(obj);
    }

    @Override
    public final void resumeWith(Object obj) {
        this.delegate.resumeWith(obj);
    }
}
