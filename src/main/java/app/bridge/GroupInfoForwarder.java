/*
 * Handles a Wi-Fi Direct group-info reply in three steps. It saves the group on the owning bridge,
 * emits a "group" event with owner status, SSID and client count, and then passes the group to the
 * optional callback.
 */
package app.bridge;

import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

/** Stores the current Wi-Fi Direct group, emits a group event and hands the group on. */
public final class GroupInfoForwarder implements WifiP2pManager.GroupInfoListener {
    public final WifiDirectBridge owner;

    public final Function1 callback;

    public GroupInfoForwarder(WifiDirectBridge owner, Function1 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        WifiDirectBridge cls = owner;
        Function1 function = callback;
        // A null group is stored as well, which clears any group the bridge held before.
        cls.group = group;

        if (group != null) {
            cls.emit(kotlin.collections.MapsKt.mapOf(new Pair[] {
                    new Pair("event", "group"),
                    new Pair("active", true),
                    new Pair("isGo", group.isGroupOwner()),
                    new Pair("ssid", group.getNetworkName()),
                    new Pair("clientCount", Integer.valueOf(group.getClientList().size()))
            }));
        }

        // The callback gets the group even when it is null, which lets P2pGroupCallback decide to
        // create a group.
        if (function != null) {
            function.invoke(group);
        }
    }
}
