package app.bridge;

import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import java.net.InetAddress;

import values.KeyValue;
import maps.MapUtils;

public final class ConnectionInfoHandler implements WifiP2pManager.ConnectionInfoListener {
    public final WifiDirectBridge manager;

    public ConnectionInfoHandler(WifiDirectBridge manager) {
        this.manager = manager;
    }

    @Override
    public void onConnectionInfoAvailable(WifiP2pInfo info) {
        // Cached first so GroupInfoMapper can later read the owner address from it.
        manager.connectionInfo = info;
        manager.post(null);
        String goIp = null;
        if (info != null) {
            InetAddress owner = info.groupOwnerAddress;
            if (owner != null) {
                goIp = owner.getHostAddress();
            }
        }
        // connected is always true, even for null info; isGo is then false and goIp null.
        manager.emit(MapUtils.of(
                new KeyValue<>("event", "connection"),
                new KeyValue<>("connected", true),
                new KeyValue<>("isGo", info != null && info.isGroupOwner),
                new KeyValue<>("goIp", goIp))
        );
    }
}
