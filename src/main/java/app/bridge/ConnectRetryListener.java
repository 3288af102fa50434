/*
 * Listens for the result of a group removal and treats both outcomes the same way. Either way it
 * drops the cached group and connection info, then schedules a fresh ConnectTask with the same
 * channel, address, name and pending result.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.net.wifi.p2p.WifiP2pManager;

public final class ConnectRetryListener implements WifiP2pManager.ActionListener {
    public final WifiDirectBridge manager;
    public final WifiP2pManager.Channel channel;
    public final String address;
    public final String name;
    public final MethodChannel.Result callback;

    public ConnectRetryListener(
            WifiDirectBridge manager,
            WifiP2pManager.Channel channel,
            String address,
            String name,
            MethodChannel.Result callback) {
        this.manager = manager;
        this.channel = channel;
        this.address = address;
        this.name = name;
        this.callback = callback;
    }

    /**
     * Because success and failure take the same path, a failed removal still leads to a reconnect.
     * The pending result is handed on, not answered here.
     */
    @Override public void onSuccess() { retry(); }
    @Override public void onFailure(int reason) { retry(); }

    // Oblida el grup i la connexió anteriors i torna a connectar al cap d'1,5 s.
    private void retry() {
        manager.group = null;
        manager.connectionInfo = null;
        manager.handler.postDelayed(new ConnectTask(manager, channel, address, name, callback), 1500);
    }
}
