/*
 * Routes the three outcomes of an asynchronous call according to kind: an error goes through
 * handle, a bare completion through notifyReady and a value through deliver. Kind 0 reposts each
 * outcome on the main looper and replays it on the wrapped dispatcher. Kind 1 releases the
 * service's wake lock on any outcome, kind 2 serves restoration data, and any other kind answers a
 * channel reply through the channel's codec.
 */
package app.task;

import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import channel.CallHandler;
import channel.Channel;

import com.quavilor.app.BgService;

import messaging.Reply;

import restoration.RestorationState;

public final class Dispatcher {
    public final int kind;
    public final Object holder;
    public final Object owner;

    public Dispatcher(Dispatcher d) {
        this.kind = 0;
        // Creates its own main-looper handler, so outcomes reach the wrapped dispatcher on the
        // main thread whatever thread reports them.
        this.holder = new Handler(Looper.getMainLooper());
        this.owner = d;
    }

    public Dispatcher(BgService b, PowerManager.WakeLock w) {
        this.kind = 1;
        this.owner = b;
        this.holder = w;
    }

    public Dispatcher(Object x, int kind, Object y) {
        this.kind = kind;
        this.holder = x;
        this.owner = y;
    }

    private final void cleanup() {}

    public final void handle(String s, String m, Object k) {
        switch (kind) {
            case 0:
                ((Handler) holder).post(new EventRunnable(this, s, m, k, 0));
                return;
            case 1:
                BgService.releaseWakeLock((BgService) owner, (PowerManager.WakeLock) holder);
                return;
            case 2:
                // Kind 2 only logs errors; no reply is sent.
                Log.e("RestorationChannel", "Error " + s + " while sending restoration data to framework: " + m);
                return;
            default:
                ((Reply) owner).send(((Channel) ((CallHandler) holder).channel).codec.encodeError(s, m, k));
        }
    }

    public final void notifyReady() {
        switch (kind) {
            case 0:
                Handler handler = (Handler) holder;
                Dispatcher next = (Dispatcher) owner;
                handler.post(new TaskRunnable(0, next));
                return;
            case 1:
                BgService.releaseWakeLock((BgService) owner, (PowerManager.WakeLock) holder);
                return;
            case 2:
                // Kind 2 takes no action on a bare completion.
                break;
            default:
                ((Reply) owner).send(null);
        }
    }

    public final void deliver(Object value) {
        switch (kind) {
            case 0:
                ((Handler) holder).post(new ArgRunnable(this, 0, value));
                return;
            case 1:
                BgService.releaseWakeLock((BgService) owner, (PowerManager.WakeLock) holder);
                return;
            case 2:
                ((RestorationState) holder).data = (byte[]) owner;
                return;
            default:
                ((Reply) owner).send(((Channel) ((CallHandler) holder).channel).codec.encodeSuccess(value));
        }
    }
}
