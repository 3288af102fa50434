/*
 * Turns the group it receives into the reply map for a pending Flutter call. It adds the owner IP
 * taken from the connection info the bridge last cached.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.functions.Function1;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;

import java.net.InetAddress;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;

public final class GroupInfoMapper implements Function1 {
    public final MethodChannel.Result callback;
    public final WifiDirectBridge manager;

    public GroupInfoMapper(MethodChannel.Result callback, WifiDirectBridge manager) {
        this.callback = callback;
        this.manager = manager;
    }

    @Override
    public final Object invoke(Object o) {
        WifiP2pGroup g = (WifiP2pGroup) o;
        // When there is no group, the caller receives null rather than an inactive map.
        if (g == null) {
            callback.success(null);
        } else {
            String goIp = null;
            // goIp comes from the cached info, not from g, so it is null until connection info has
            // arrived.
            WifiP2pInfo info = manager.connectionInfo;
            if (info != null) {
                InetAddress owner = info.groupOwnerAddress;
                if (owner != null) {
                    goIp = owner.getHostAddress();
                }
            }
            // The passphrase is only sent when this device owns the group; clients get null.
            // clientCount is the size of the client list, for example 2 with two clients
            // connected.
            callback.success(MapsKt.mapOf(
                    new Pair<>("active", true),
                    new Pair<>("isGo", g.isGroupOwner()),
                    new Pair<>("ssid", g.getNetworkName()),
                    new Pair<>("psk", g.isGroupOwner() ? g.getPassphrase() : null),
                    new Pair<>("clientCount", g.getClientList().size()),
                    new Pair<>("iface", g.getInterface()),
                    new Pair<>("goIp", goIp))
            );
        }
        return Unit.INSTANCE;
    }
}
