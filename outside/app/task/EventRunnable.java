/*
 * Carries an event made of a text, a serializable argument and an extra object to a target,
 * selected by kind. The two typed constructors fix the kind: a ScanSession gives kind 2 and a Link
 * gives kind 3, which falls to the default write branch. A kind-0 Dispatcher posts kind 0 here so
 * that handle runs again on its wrapped dispatcher on the main thread.
 */
package app.task;

import base.KeyValue;

import bridge.BleManager;
import bridge.ErrorTask;
import bridge.Link;
import bridge.ScanSession;

import callbacks.Listener;

import channel.EventEmitter;

import checks.Checks;

import collections.Maps;

import scan.ResultTask;
import scan.ScanListener;
import scan.Scanner;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.util.Log;

import java.io.Serializable;

public final class EventRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final Serializable argument;
    public final Object extra;

    public EventRunnable(Object x, String t, String a, Object e, int kind) {
        this.kind = kind;
        this.target = x;
        this.text = t;
        this.argument = a;
        this.extra = e;
    }

    public EventRunnable(Link x, byte[] p, String t, Dispatcher d) {
        this.kind = 3;
        this.target = x;
        this.argument = p;
        this.text = t;
        this.extra = d;
    }

    public EventRunnable(ScanSession x, EventEmitter listener, String t, String a) {
        this.kind = 2;
        this.target = x;
        this.extra = listener;
        this.text = t;
        this.argument = a;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                Dispatcher d = (Dispatcher) target;
                String s = text;
                String m = (String) argument;
                Object k = extra;
                ((Dispatcher) d.owner).handle(s, m, k);
                return;
            case 1:
                Scanner sc = (Scanner) target;
                String a = text, n = (String) argument;
                BluetoothDevice de = (BluetoothDevice) extra;
                ScanListener h = sc.listener;
                if (h != null) {
                    // The address must be non-null before it reaches the scan listener; with no
                    // listener the result is dropped without that check.
                    Checks.checkNotNull(a);
                    h.onDevice(a, n, false, de.getName(), new Listener(1));
                }
                return;
            case 2:
                ScanSession ss = (ScanSession) target;
                EventEmitter lh = (EventEmitter) extra;
                String a2 = text, n2 = (String) argument;
                // Emits only while the session is open and this emitter is still the active one,
                // so results queued for a replaced or closed listener are dropped.
                if (!ss.closed && ss.activeListener == lh) {
                    try {
                        lh.emit(Maps.of(
                            new KeyValue("event", "discovered"),
                            new KeyValue("address", a2),
                            new KeyValue("callsign", n2)
                        ));
                    } catch (Throwable ex) {
                        // An emit failure is logged and swallowed so it does not propagate out of
                        // this runnable.
                        Log.w("Ble5", "legacy scan event dropped: " + ex.getMessage());
                    }
                }
                return;
            default:
                Link u = (Link) target;
                byte[] d2 = (byte[]) argument;
                String addr = text;
                Dispatcher bp = (Dispatcher) extra;
                Handler handler = BleManager.mainHandler;
                try {
                    int count = BleManager.INSTANCE.write(u, d2, addr);
                    // Negative write counts are reported as zero, so -1 becomes 0; both the count
                    // and any thrown error reach bp through posts to the main handler.
                    if (count < 0) count = 0;
                    final int s2 = count;
                    handler.post(new ResultTask(bp, s2, 1));
                } catch (Throwable ex) {
                    handler.post(new ErrorTask(bp, ex, 1));
                }
                return;
        }
    }
}
