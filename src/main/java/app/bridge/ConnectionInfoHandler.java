/*
 * Caches the latest Wi-Fi Direct connection info and asks for a group refresh with no reply
 * callback. It then emits a connection event to the bridge's listeners.
 */
package app.bridge;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ConnectionInfoHandler implements WifiP2pManager.ConnectionInfoListener {
    public final WifiDirectBridge manager;

    public ConnectionInfoHandler(WifiDirectBridge manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        manager.connectionInfo = info;
        manager.requestGroup(null);
        String goIp = null;
        if (info != null) {
            InetAddress owner = info.groupOwnerAddress;
            if (owner != null) {
                goIp = owner.getHostAddress();
            }
        }
        // connected is always true here. With null info, isGo is false and goIp is null; otherwise
        // goIp is the group owner's address in text form.
        manager.emit(MapsKt.mapOf(
                new Pair<>("event", "connection"),
                new Pair<>("connected", true),
                new Pair<>("isGo", info != null && info.isGroupOwner),
                new Pair<>("goIp", goIp))
        );
    }
}
