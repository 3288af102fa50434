/*
 * Queues one payload as an extended advert and tries to start it, returning whether startAdvert
 * reported success. The payload is framed behind a marker byte and a one-byte prefix and checked
 * against the adapter's maximum advertising length. It is then stored in pendingDevices with its
 * expiry and urgency before the refresh loop and stop schedule are armed. The result is false when
 * the bridge is released, extended advertising is unavailable, or the frame is too large.
 */
package app.bridge;

import android.os.Build;
import android.util.Log;

public final class ExtendedAdvertTask implements kotlin.jvm.functions.Function0 {
    public final BleBridge owner;
    public final String key;
    public final Integer prefix;
    public final byte[] payload;
    public final int ttlMillis;
    public final boolean urgent;

    public ExtendedAdvertTask(BleBridge bridge, String key, Integer prefix, byte[] payload, int ttlMillis, boolean urgent) {
        this.owner = bridge;
        this.key = key;
        this.prefix = prefix;
        this.payload = payload;
        this.ttlMillis = ttlMillis;
        this.urgent = urgent;
    }

    @Override
    public final Object invoke() {
        BleBridge bridge = this.owner;
        String key = this.key;
        Integer prefix = this.prefix;
        byte[] data = this.payload;
        int ttl = this.ttlMillis;
        boolean urgent = this.urgent;
        // prefix must be non-null: it is unboxed before any other check.
        int prefixValue = prefix.intValue();
        long ttlLong = ttl;
        boolean extendedSupported = false;
        boolean sent = false;
        if (!bridge.released) {
            if (Build.VERSION.SDK_INT >= 26 && bridge.bluetoothAdapter != null
                    && bridge.bluetoothAdapter.isLeExtendedAdvertisingSupported()) {
                extendedSupported = true;
            }
            if (extendedSupported) {
                byte[] frame = new byte[data.length + 2];
                frame[0] = 62;
                // Only the low 8 bits of the prefix are kept, so 300 becomes 44.
                byte prefixByte = (byte) prefixValue;
                frame[1] = prefixByte;
                System.arraycopy(data, 0, frame, 2, data.length);
                // Adding 8 to the payload is the same test as frame length over max minus 6, the
                // limit the message reports; with a maximum of 251, a payload of up to 243 bytes
                // fits in a 245-byte frame.
                if (data.length + 8 > bridge.getMaxAdvertisingDataLength()) {
                    bridge.advertFailCount.incrementAndGet();
                    bridge.lastStatus = "frame too large: " + frame.length + "B > " + (bridge.getMaxAdvertisingDataLength() - 6) + "B";
                    Log.e("Ble5", "frame too large for one advert: " + frame.length + "B");
                } else {
                    long expiresAt = System.currentTimeMillis() + ttlLong;
                    bridge.connectCount.incrementAndGet();
                    AdvertEntry entry = new AdvertEntry();
                    entry.payload = frame;
                    entry.expiresAt = expiresAt;
                    entry.urgent = urgent;
                    bridge.pendingDevices.put(key, entry);
                    if (!bridge.released && !bridge.autoRestart) {
                        bridge.autoRestart = true;
                        bridge.workerHandler.post(bridge.advertRefreshTask);
                    }
                    bridge.scheduleStop();
                    sent = bridge.startAdvert(frame);
                    // An urgent advert also gets an explicit enable when the set is not currently
                    // marked as advertising.
                    if (urgent) {
                        if (!bridge.advertRefreshing) {
                            bridge.enableAdvert();
                        }
                    }
                }
            }
        }
        return sent;
    }
}
