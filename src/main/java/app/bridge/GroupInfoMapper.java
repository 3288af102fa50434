package app.bridge;

import result.MethodChannelResult;
import functions.Mapper;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.net.InetAddress;

import values.KeyValue;
import values.UnitValue;
import maps.MapUtils;

/**
 * Turns the current P2P group into the map returned to the caller; a null group answers null
 * instead of a map.
 */
public final class GroupInfoMapper implements Mapper {
    public final MethodChannelResult callback;
    public final WifiDirectBridge manager;

    public GroupInfoMapper(MethodChannelResult callback, WifiDirectBridge manager) {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public final Object apply(Object o) {
        WifiP2pGroup g = (WifiP2pGroup) o;
        if (g == null) {
            callback.success(null);
        } else {
            String goIp = null;
            // The owner address comes from the connection info cached on the bridge, so goIp stays
            // null until that info has arrived.
            WifiP2pInfo info = manager.connectionInfo;
            if (info != null) {
                InetAddress owner = info.groupOwnerAddress;
                if (owner != null) {
                    goIp = owner.getHostAddress();
                }
            }
            callback.success(MapUtils.of(
                    new KeyValue<>("active", true),
                    new KeyValue<>("isGo", g.isGroupOwner()),
                    new KeyValue<>("ssid", g.getNetworkName()),
                    new KeyValue<>("psk", g.isGroupOwner() ? g.getPassphrase() : null),
                    new KeyValue<>("clientCount", g.getClientList().size()),
                    new KeyValue<>("iface", g.getInterface()),
                    new KeyValue<>("goIp", goIp))
            );
        }
        return UnitValue.VALUE;
    }
}
