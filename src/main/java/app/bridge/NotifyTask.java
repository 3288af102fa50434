/*
 * Queues one payload and drains its queue: kind 0 appends to the write queue with no limit, and
 * any other kind appends to the bounded notify queue.
 */
package app.bridge;

import android.util.Log;

public final class NotifyTask implements Runnable {
    public final int kind;
    public final BleBridge owner;
    public final byte[] payload;

    public NotifyTask(BleBridge bridge, byte[] payload, int kind) {
        this.kind = kind;
        this.owner = bridge;
        this.payload = payload;
    }

    @Override
    public final void run() {
        BleBridge bridge = owner;
        Object notification = payload;
        switch (kind) {
            case 0: {
                bridge.writeQueue.addLast(notification);
                bridge.drainWriteQueue();
                break;
            }
            default: {
                // At most 256 queued notifications; the oldest is dropped when full
                if (bridge.notifyQueue.size() >= 256) {
                    if (!bridge.notifyQueue.isEmpty()) {
                        bridge.notifyQueue.removeFirst();
                    }
                    Log.w("Ble5", "serverNotify: queue overflow, dropped oldest");
                }
                bridge.notifyQueue.addLast(notification);
                bridge.drainNotifyQueue();
                break;
            }
        }
    }
}
