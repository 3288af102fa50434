/*
 * Handles the outcome of a Wi-Fi Direct group creation. Success passes the pending result to a
 * group request, a first BUSY failure schedules one retry, and any other failure answers with an
 * error map.
 */
package app.bridge;

import app.ble.peripheral.GattResultCallback;
import io.flutter.plugin.common.MethodChannel;

import android.net.wifi.p2p.WifiP2pManager;
import android.util.Log;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class GroupCreateListener implements WifiP2pManager.ActionListener {
    public final WifiDirectBridge manager;
    public final MethodChannel.Result callback;
    public final int retried;
    public final WifiP2pManager.Channel channel;

    public GroupCreateListener(
            WifiDirectBridge manager,
            MethodChannel.Result callback,
            int retried,
            WifiP2pManager.Channel channel) {
        this.manager = manager;
        this.callback = callback;
        this.retried = retried;
        this.channel = channel;
    }

    @Override public void onSuccess() {
        // The pending result is handed on to the group request rather than answered here.
        manager.requestGroup(new GattResultCallback(callback, 10, manager));
    }

    @Override public void onFailure(int reason) {
        // BUSY: un sol reintent al cap d'un segon.
        if (reason == WifiP2pManager.BUSY && retried == 0) {
            Log.w("WifiDirect", "createGroup BUSY, retrying once");
            manager.handler.postDelayed(new CreateGroupRetry(manager, channel, callback, 6), 1000L);
            return;
        }
        // For example, a failure with ERROR (0) replies ok=false, reused=false and error
        // "createGroup failed reason=0". A BUSY failure with retried non-zero also ends here.
        callback.success(MapsKt.mapOf(
                new Pair<>("ok", false),
                new Pair<>("reused", false),
                new Pair<>("error", "createGroup failed reason=" + reason)));
    }
}
