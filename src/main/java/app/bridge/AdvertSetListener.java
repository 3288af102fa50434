/*
 * Receives the results of starting and enabling the extended advertising set and writes them into
 * the shared BleBridge fields. A successful start stores the set, enables it and arms the stop
 * schedule. A failed start clears the payload key, counts the failure and reports an advertFailed
 * event.
 */
package app.bridge;

import android.bluetooth.le.AdvertisingSet;
import android.bluetooth.le.AdvertisingSetCallback;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.util.Log;

/**
 * Callback for the extended advertising set.
 */
public final class AdvertSetListener extends AdvertisingSetCallback {
    public final BleBridge owner;
    public final BluetoothLeAdvertiser advertiser;

    public AdvertSetListener(BleBridge bridge, BluetoothLeAdvertiser advertiser) {
        this.owner = bridge;
        this.advertiser = advertiser;
    }

    @Override
    public final void onAdvertisingSetStarted(AdvertisingSet advertisingSet, int txPower, int status) {
        BleBridge bridge = owner;
        bridge.advertSetPending = false;
        // Once the bridge is released, a set that still arrives is stopped through this callback
        // and the bridge is left untouched.
        if (bridge.released) {
            if (advertisingSet != null) {
                try {
                    advertiser.stopAdvertisingSet(this);
                } catch (Exception ignored) {
                }
            }
            return;
        }
        if (status == 0 && advertisingSet != null) {
            bridge.advertisingSet = advertisingSet;
            bridge.advertStarted = true;
            bridge.lastStatus = null;
            try {
                // Duration 0 and max events 0 ask for advertising with no timeout and no event
                // limit; a failure here is ignored and the set stays stored.
                advertisingSet.enableAdvertising(true, 0, 0);
            } catch (Exception ignored) {
            }
            bridge.advertRefreshing = true;
            bridge.scheduleStop();
            return;
        }
        bridge.advertPayloadKey = null;
        bridge.advertStarted = false;
        bridge.advertFailCount.incrementAndGet();
        bridge.lastStatus = "startAdvertisingSet status=" + status;
        Log.e("Ble5", "advertising set start failed status=" + status);
        owner.emitEvent(kotlin.collections.MapsKt.mapOf(new kotlin.Pair("event", "advertFailed"), new kotlin.Pair("status", status)));
    }

    @Override
    public final void onAdvertisingEnabled(AdvertisingSet set, boolean enable, int status) {
        owner.lastScanTime = System.currentTimeMillis();
        // advertRefreshing ends up true only when enabling succeeded; a disable or a failed status
        // clears it.
        owner.advertRefreshing = enable && status == 0;
    }
}
