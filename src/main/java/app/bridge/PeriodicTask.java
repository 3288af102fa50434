/*
 * Runs self-rescheduling loops on the bridge's worker handler, chosen by kind: periodic
 * re-enabling of advertising, cycling through pending adverts, and a scan watchdog. Each loop
 * re-posts itself only while its condition holds. Kinds 0 and 1 clear their flag when they stop,
 * so a later caller can start them again.
 */
package app.bridge;

import android.util.Log;

public final class PeriodicTask implements Runnable {
    public final int kind;
    public final BleBridge owner;

    public PeriodicTask(BleBridge bridge, int index) {
        this.kind = index;
        this.owner = bridge;
    }

    @Override
    public final void run() {
        BleBridge bridge = owner;
        switch (kind) {
            case 0:
                if (bridge.released) {
                    bridge.stopScheduled = false;
                } else {
                    if (bridge.pendingDevices.isEmpty()) {
                        bridge.stopScheduled = false;
                    } else {
                        bridge.enableAdvert();
                        bridge.workerHandler.postDelayed(this, 60000L);
                    }
                }
                break;
            case 1:
                if (!bridge.released && bridge.autoRestart) {
                    bridge.advertiseNextDevice();
                    if (bridge.pendingDevices.isEmpty()) {
                        bridge.autoRestart = false;
                    } else {
                        // The next advert comes after 1.2 seconds while the set is marked as
                        // advertising, otherwise after 5 seconds.
                        bridge.workerHandler.postDelayed(this, bridge.advertRefreshing ? 1200L : 5000L);
                    }
                }
                break;
            default:
                if (!bridge.released) {
                    // lastScanResultTime acts here as a not-before time: a retry happens only once
                    // the clock reaches it, and 0 allows one at once.
                    if (bridge.scanCallback == null && bridge.scanRequested && System.currentTimeMillis() >= bridge.lastScanResultTime) {
                        Log.w("Ble5", "scan not running (last failure code=" + bridge.scanLastFailCode + ") — retrying");
                        bridge.startScan();
                    }
                    if (bridge.scanCallback != null) {
                        long now = System.currentTimeMillis();
                        long lastSeen = Math.max(bridge.lastRetryTime, bridge.scanStartTime);
                        // The allowed silence doubles with each restart, up to 8x
                        long silentThresholdMillis = 120000L << Math.min(bridge.advertTag, 3);
                        long silentMillis = now - lastSeen;
                        if (silentMillis > silentThresholdMillis) {
                            Log.w("Ble5", "scan silent " + (silentMillis / 1000) + "s — restarting (#" + (bridge.advertTag + 1) + ")");
                            bridge.advertTag++;
                            bridge.stopScanning(false);
                            bridge.startScan();
                        }
                    }
                    // The watchdog keeps running only while scanTimeoutArmed is set; once it is
                    // false, the loop ends until it is posted again.
                    if (bridge.scanTimeoutArmed) {
                        bridge.workerHandler.postDelayed(this, 60000L);
                    }
                }
                break;
        }
    }
}
