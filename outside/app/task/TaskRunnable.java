/*
 * Runs one deferred action chosen by kind against a target cast to that kind's type. Most kinds
 * finish at once, but kind 2 holds its thread in an audio write loop until the pump stops, and
 * kind 5 reposts itself to drain a queue one task per executor turn.
 */
package app.task;

import ui.Session;
import ui.ViewState;

import jobs.Canceller;

import async.Subscriber;

import audio.AudioPump;
import audio.PositionEvent;

import base.Done;
import base.Success;

import font.FontCallback;

import loader.LoaderTask;

import messaging.ExecutorDrain;

import pending.Deferred;

import android.media.AudioTrack;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public TaskRunnable(int kind, Object x) {
        this.kind = kind;
        this.target = x;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((Dispatcher) target).notifyReady();
                return;
            case 1:
                // Applies the saved bundle to the session sink, then clears it so the same state
                // is restored only once.
                ViewState v = (ViewState) target;
                Session s = v.session;
                Bundle x = v.pendingState;
                s.sink.restore(x);
                v.pendingState = null;
                return;
            case 2:
                AudioPump a = (AudioPump) target;
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
                a.track.play();
                while (!a.stopped) {
                    ByteBuffer b;
                    // On interrupt the status is restored and the loop goes back to the stopped
                    // check instead of writing.
                    try { b = (ByteBuffer) a.queue.take(); }
                    catch (InterruptedException e) { Thread.currentThread().interrupt(); continue; }
                    a.track.write(b, b.remaining(), AudioTrack.WRITE_BLOCKING);
                    long q = 0, pos, thr;
                    // Sums the bytes still queued and reads position and threshold under the
                    // queue's monitor, so all three come from one snapshot; for example three
                    // buffers of 4096 bytes with bytesPerFrame 4 give 12288 / 8 = 1536.
                    synchronized (a.queue) {
                        for (ByteBuffer bb : (LinkedBlockingQueue<ByteBuffer>) a.queue) q += bb.remaining();
                        q = q / (a.bytesPerFrame * 2);
                        pos = a.position;
                        thr = a.threshold;
                    }
                    // Report the queued frame count once per position when it falls to the threshold or runs empty.
                    boolean low = q <= thr && a.lastLow != pos;
                    boolean zero = q == 0 && a.lastZero != pos;
                    if (low || zero) {
                        if (low) a.lastLow = pos;
                        if (zero) a.lastZero = pos;
                        final long qq = q;
                        a.handler.post(new PositionEvent(a, qq));
                    }
                }
                // After the loop the track is stopped, flushed, released and cleared so it is not
                // used again.
                a.track.stop();
                a.track.flush();
                a.track.release();
                a.track = null;
                return;
            case 3:
                Canceller c = (Canceller) target;
                c.cancelled = true;
                Subscriber s2 = c.subscriber;
                if (s2 != null) {
                    // Clearing the subscriber before resuming it means a repeated run resumes it
                    // at most once.
                    c.subscriber = null;
                    Done done = Done.INSTANCE;
                    s2.resume(new Success(done));
                }
                return;
            case 4:
                ProcessLifecycleOwner p = (ProcessLifecycleOwner) target;
                LifecycleRegistry r = p.m;
                // ON_STOP needs p.h zero and p.j set, and this branch sets p.j together with
                // sending ON_PAUSE.
                if (p.i == 0) {
                    p.j = true;
                    r.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                }
                if (p.h == 0 && p.j) {
                    r.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                    p.k = true;
                }
                return;
            case 5:
                ExecutorDrain e = (ExecutorDrain) target;
                Executor ex = e.executor;
                ConcurrentLinkedQueue<Runnable> q2 = e.queue;
                AtomicBoolean f = e.flag;
                // Only one pass drains at a time; a run that loses the compare-and-set returns and
                // relies on the active pass to repost.
                if (f.compareAndSet(false, true)) {
                    try {
                        Runnable r2 = q2.poll();
                        if (r2 != null) r2.run();
                    } finally {
                        f.set(false);
                        // Each pass runs a single task and reposts while tasks remain, so every
                        // queued runnable gets its own executor turn; the finally block reposts
                        // even if the task throws.
                        if (!q2.isEmpty())
                            ex.execute(new TaskRunnable(5, e));
                    }
                }
                return;
            case 6:
                Deferred d = (Deferred) target;
                Runnable r3 = d.pending;
                if (r3 != null) {
                    r3.run();
                    // If the runnable throws, pending is not cleared and a later run tries it
                    // again.
                    d.pending = null;
                }
                return;
            case 7:
                ((LoaderTask) target).loader.jni.prefetchDefaultFontManager();
                return;
            case 8:
                ((io.flutter.plugin.platform.j_2) target).d(false);
                return;
            default:
                ((FontCallback) target).getClass();
                return;
        }
    }
}
