/*
 * Runs one delayed check on the BleBridge, chosen by kind: a write timeout, a notify timeout, a
 * GATT setup watchdog, or a reaction to an adapter state change. For kinds 0 to 2 the token is the
 * sequence or generation number captured when the task was posted. A check whose operation has
 * already moved on therefore does nothing.
 */
package app.bridge;

import android.util.Log;

public final class DelayedCheckTask implements Runnable {
    public final int kind;
    public final BleBridge owner;
    public final int token;

    public DelayedCheckTask(BleBridge bridge, int token, int kind) {
        this.owner = bridge;
        this.token = token;
        this.kind = kind;
    }

    @Override
    public final void run() {
        BleBridge bridge = owner;
        int token = this.token;
        switch (kind) {
            case 0:
                // The writeSeq match means a timeout left over from an earlier write cannot cut
                // short the current one; clearing writing lets the queue move past a write whose
                // completion never came.
                if (bridge.writing && bridge.writeSeq == token) {
                    bridge.writing = false;
                    bridge.drainWriteQueue();
                }
                break;
            case 1:
                if (bridge.notifying && bridge.notifySeq == token) {
                    bridge.notifying = false;
                    bridge.drainNotifyQueue();
                }
                break;
            case 2:
                // paused is set once services are found or the CCCD write completes, and
                // restartCount rises on each new connection, so this fires only when that same
                // connection is still not ready 12 seconds later.
                if (!bridge.paused && bridge.restartCount == token && bridge.gatt != null) {
                    Log.w("Ble5", "GATT setup stalled 12s — tearing down for retry");
                    bridge.disconnect();
                    bridge.mtu = 23;
                    bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "disconnected")));
                }
                break;
            default:
                // token carries the adapter state: 10 off, 12 on, 13 turning off
                if (!bridge.released) {
                    // State 10 skips this block and 13 falls out of it, both reaching the
                    // adapter-off handling below; state 12 rebuilds; any other state does nothing.
                    if (token != 10) {
                        if (token == 12) {
                            long count = bridge.disconnectCount.incrementAndGet();
                            Log.w("Ble5", "adapter on (#" + count + ") — rebuilding the advertising set and the scan");
                            if (bridge.scanRequested && bridge.scanCallback == null) {
                                bridge.lastScanResultTime = 0L;
                                bridge.startScan();
                            }
                            // Advertising restarts only when adverts are still pending; the
                            // refresh loop is posted unless autoRestart shows it is already
                            // running.
                            if (!bridge.pendingDevices.isEmpty()) {
                                if (!bridge.released && !bridge.autoRestart) {
                                    bridge.autoRestart = true;
                                    bridge.workerHandler.post(bridge.advertRefreshTask);
                                }
                                bridge.advertiseNextDevice();
                                bridge.scheduleStop();
                            }
                            bridge.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "adapterRestarted"), new kotlin.Pair("restarts", Long.valueOf(count))));
                            break;
                        }
                        if (token != 13) {
                            break;
                        }
                    }
                    if (bridge.advertisingSet != null || bridge.scanCallback != null) {
                        Log.w("Ble5", "adapter off — dropping the advertising set and the scan");
                    }
                    bridge.cancel("adapter off");
                    if (bridge.scanCallback != null) {
                        bridge.stopScanning(false);
                    }
                }
                break;
        }
    }
}
