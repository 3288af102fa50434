/*
 * On success, clears the cached group and connection info, emits a group-inactive event and
 * replies true. On failure, replies false and leaves the cached state untouched.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class GroupStopListener implements WifiP2pManager.ActionListener {
    public final WifiDirectBridge manager;
    public final MethodChannel.Result callback;

    public GroupStopListener(MethodChannel.Result callback, WifiDirectBridge manager) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override public void onSuccess() {
        manager.group = null;
        manager.connectionInfo = null;
        manager.emit(MapsKt.mapOf(
                new Pair<>("event", "group"),
                new Pair<>("active", false)));
        callback.success(true);
    }

    @Override public void onFailure(int reason) {
        callback.success(false);
    }
}
