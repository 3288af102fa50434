/*
 * Receives the current Wi-Fi Direct group and answers the pending method call. There are three
 * cases. If this device owns the group, the reply reports reuse and includes the SSID and
 * passphrase. If the device is only a client in another group, the reply has ok false with error
 * "client-in-group". If there is no group, the work passes to ensureGroup.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** Reuses an existing group we own, rejects one we only joined, or creates a new one. */
public final class P2pGroupCallback implements Function1 {
    public final MethodChannel.Result callback;

    public final WifiDirectBridge helper;

    public final WifiP2pManager.Channel channel;

    public P2pGroupCallback(MethodChannel.Result callback, WifiDirectBridge helper, WifiP2pManager.Channel channel) {
        this.callback = callback;
        this.helper = helper;
        this.channel = channel;
    }

    @Override
    public final Object invoke(Object var) {
        WifiP2pGroup grp = (WifiP2pGroup) var;
        MethodChannel.Result result = callback;

        if (grp == null || !grp.isGroupOwner()) {
            if (grp != null) {
                result.success(kotlin.collections.MapsKt.mapOf(new Pair[] {
                        new Pair("ok", false),
                        new Pair("reused", false),
                        new Pair("error", "client-in-group"),
                        new Pair("ssid", grp.getNetworkName())
                }));
            } else {
                // With no group at all, ensureGroup takes over and becomes responsible for
                // answering result.
                helper.ensureGroup(channel, result, 0);
            }
        } else {
            // Reached only when grp is non-null and isGroupOwner() is true. The passphrase is
            // included so the Dart side can give it to joining clients.
            result.success(kotlin.collections.MapsKt.mapOf(new Pair[] {
                    new Pair("ok", true),
                    new Pair("reused", true),
                    new Pair("isGo", true),
                    new Pair("ssid", grp.getNetworkName()),
                    new Pair("psk", grp.getPassphrase()),
                    new Pair("goIp", "192.168.49.1")
            }));
        }

        return Unit.INSTANCE;
    }
}
