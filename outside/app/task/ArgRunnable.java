/*
 * Runs a one-shot action on a target with an argument, selected by kind; the constructor takes the
 * target first and the kind second.
 */
package app.task;

import ui.Host;

import bridge.Bridge;

import channel.EventEmitter;

import font.FontCallback;

import pending.Defaults;
import pending.Event;
import pending.Request;

import android.graphics.Typeface;

import com.quavilor.app.BgService;

import java.util.ArrayList;

public final class ArgRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ArgRunnable(Object y, int kind, Object x) {
        this.kind = kind;
        this.target = y;
        this.argument = x;
    }

    @Override
    public final void run() {
        int k = kind;
        Object x = argument, y = target;
        switch (k) {
            case 0:
                ((Dispatcher) ((Dispatcher) y).owner).deliver(x);
                return;
            case 1:
                ((BgService) y).handleMessage((String) x);
                return;
            case 2:
                Dispatcher dispatcher = (Dispatcher) y;
                // Any throwable from delivery is discarded, so a failing receiver never propagates
                // out of whatever handler or executor runs this.
                try {
                    dispatcher.deliver(x);
                } catch (Throwable ignored) {}
                return;
            case 3:
                EventEmitter f = ((Bridge) y).events;
                // Emission is skipped while the bridge has no emitter.
                if (f != null) f.emit(x);
                return;
            case 4:
                ((Dispatcher) y).deliver((ArrayList) x);
                return;
            case 5:
                Host h = (Host) y;
                Request r = (Request) x;
                int value = Defaults.value;
                h.dispatcher.enqueue(new Event(r, h));
                return;
            default:
                ((FontCallback) y).onFontRetrieved((Typeface) x);
                return;
        }
    }
}
