/*
 * Runnable counterpart of the dispatch task, where each mode runs one BleBridge job. The jobs
 * range from an advertising-set watchdog to full teardown and the draining of the write and notify
 * queues.
 */
package app.bridge;

import android.util.Log;

public final class BleTask implements Runnable {
    public final int mode;
    public final BleBridge ble;

    public BleTask(BleBridge ble, int mode) {
        this.mode = mode;
        this.ble = ble;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                if (ble.released) return;
                long startedAt = ble.advertStartedAt;
                // The watchdog only acts when an enable was requested and a set still exists. A
                // lastScanTime at or after that request counts as an answer, so the set is kept.
                if (startedAt == 0 || ble.advertisingSet == null) {
                    return;
                }
                if (ble.lastScanTime >= startedAt) return;
                ble.stateChangeCount.incrementAndGet();
                Log.e("Ble5",
                        "advertising set stopped answering (enable asked "
                                + (System.currentTimeMillis() - startedAt)
                                + " ms ago, no callback) — dropping it");
                ble.cancel("set stopped answering");
                // Once the stuck set is dropped, the next pending device is advertised, if there
                // is one.
                if (!ble.pendingDevices.isEmpty()) ble.advertiseNextDevice();
            }
            case 1 -> {
                ble.stopScanning(true);
                ble.stopLegacyScan();
                ble.resetState();
                ble.release();
                ble.disconnect();
                synchronized (ble.lock) { ble.recentKeys.clear(); }
                // Quitting the worker thread comes last, so every stop, release and disconnect
                // above runs first. quitSafely still lets messages that are already due finish.
                ble.workerThread.quitSafely();
            }
            case 2 -> ble.drainWriteQueue();
            case 3 -> ble.drainNotifyQueue();
            case 4 -> {
                // Modes 4 and 5 differ from modes 2 and 3 only by clearing the writing or
                // notifying flag before draining.
                ble.writing = false;
                ble.drainWriteQueue();
            }
            default -> {
                ble.notifying = false;
                ble.drainNotifyQueue();
            }
        }
    }
}
