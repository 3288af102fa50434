package app.bridge;

import result.MethodChannelResult;

import android.net.wifi.p2p.WifiP2pManager;

import values.KeyValue;
import maps.MapUtils;

/**
 * Handles the result of stopping the group; the caller gets true or false.
 */
public final class GroupStopListener implements WifiP2pManager.ActionListener {
    public final WifiDirectBridge manager;
    public final MethodChannelResult callback;

    public GroupStopListener(MethodChannelResult callback, WifiDirectBridge manager) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override public void onSuccess() {
        // State is cleared and the inactive event sent only on success; a failure keeps the cached
        // group.
        manager.group = null;
        manager.connectionInfo = null;
        manager.emit(MapUtils.of(
                new KeyValue<>("event", "group"),
                new KeyValue<>("active", false)));
        callback.success(true);
    }

    @Override public void onFailure(int reason) {
        callback.success(false);
    }
}
