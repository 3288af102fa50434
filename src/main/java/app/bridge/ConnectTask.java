/*
 * Starts one Wi-Fi Direct connect attempt to a named group with its passphrase, built from the
 * fields into a WifiP2pConfig and run on the caller's thread. GroupRemoveListener gets every
 * field, so it can answer the result or build a further ConnectTask for a retry.
 */
package app.bridge;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pManager;

import io.flutter.plugin.common.MethodChannel;

/** Joins a group by its ssid and passphrase; GroupRemoveListener answers (and retries a first failure). */
public final class ConnectTask implements Runnable {
    public final WifiDirectBridge manager;
    public final WifiP2pManager.Channel channel;
    public final String ssid;
    public final String psk;
    public final MethodChannel.Result callback;
    public final boolean retried;

    /** The retry after a failed first connect. */
    public ConnectTask(WifiDirectBridge manager, WifiP2pManager.Channel channel, String ssid, String psk, MethodChannel.Result callback) {
        this(manager, channel, ssid, psk, callback, true);
    }

    /**
     * retried false marks a first attempt, which is what connectToGroup passes; the shorter
     * constructor always builds a retry.
     */
    public ConnectTask(WifiDirectBridge manager, WifiP2pManager.Channel channel, String ssid, String psk, MethodChannel.Result callback,
            boolean retried) {
        this.manager = manager;
        this.channel = channel;
        this.ssid = ssid;
        this.psk = psk;
        this.callback = callback;
        this.retried = retried;
    }

    @Override
    public void run() {
        WifiP2pConfig config = new WifiP2pConfig.Builder().setNetworkName(ssid).setPassphrase(psk).build();
        manager.manager.connect(channel, config, new GroupRemoveListener(callback, retried, manager, channel, ssid, psk));
    }
}
