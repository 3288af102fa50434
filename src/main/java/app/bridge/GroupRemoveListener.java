/*
 * Answers the outcome of a connect attempt. Success replies ok with already=false. A failure
 * without connecting set removes the group and lets ConnectRetryListener reconnect, and a failure
 * with connecting set replies with the reason.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class GroupRemoveListener implements WifiP2pManager.ActionListener {
    public final MethodChannel.Result callback;
    public final boolean connecting;
    public final WifiDirectBridge manager;
    public final WifiP2pManager.Channel channel;
    public final String address;
    public final String name;

    public GroupRemoveListener(
            MethodChannel.Result callback,
            boolean connecting,
            WifiDirectBridge manager,
            WifiP2pManager.Channel channel,
            String address,
            String name) {
        this.callback = callback;
        this.connecting = connecting;
        this.manager = manager;
        this.channel = channel;
        this.address = address;
        this.name = name;
    }

    @Override public void onSuccess() {
        callback.success(MapsKt.mapOf(new Pair<>("ok", true), new Pair<>("already", false)));
    }

    @Override public void onFailure(int reason) {
        // Primer intent fallit: es desmunta el grup i es torna a connectar.
        if (!connecting) {
            // The pending result travels with the retry listener, so nothing is replied here. A
            // Flutter result must not be answered twice.
            manager.manager.removeGroup(channel, new ConnectRetryListener(manager, channel, address, name, callback));
            return;
        }
        // For example, reason 2 gives the error "connect failed reason=2".
        callback.success(MapsKt.mapOf(
                new Pair<>("ok", false),
                new Pair<>("error", "connect failed reason=" + reason)));
    }
}
