/*
 * Wraps the system Wi-Fi Direct service for one Flutter method channel. The constructor sets up
 * the manager, a channel on the main looper, the method handler and a receiver for p2p state and
 * connection broadcasts, and dispose undoes the registration. Group creation and joins are handed
 * to listener objects that answer the Dart result. emit posts events to Dart through the main
 * handler, so it can be called from any thread.
 */
package app.bridge;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.ble.peripheral.StateReceiver;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.jvm.functions.Function1;

/** Wi-Fi Direct groups: the p2p manager and channel, the cached group and connection, and events to Dart. */
public final class WifiDirectBridge {
    public final Context context;
    public final WifiP2pManager manager;
    public final WifiP2pManager.Channel channel;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MethodChannel methodChannel;
    public final StateReceiver receiver = new StateReceiver(2, this);
    public volatile boolean disposed;
    public WifiP2pGroup group;
    public WifiP2pInfo connectionInfo;

    public WifiDirectBridge(Context context, BinaryMessenger messenger) {
        // The application context keeps the receiver registration and the p2p channel from being
        // tied to a single activity.
        this.context = context.getApplicationContext();
        this.manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // With no p2p service the channel is null too, and requestGroup throws instead of calling
        // through.
        this.channel = manager == null ? null : manager.initialize(this.context, Looper.getMainLooper(), null);
        this.methodChannel = new MethodChannel(messenger, "com.quavilor.app/wifi_direct");
        methodChannel.setMethodCallHandler(new ChannelHandler(4, this));
        IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        this.context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

    public boolean isSupported() {
        return manager != null && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WIFI_DIRECT);
    }

    public boolean getHasNearbyPermission() {
        // From API 33 Wi-Fi Direct needs NEARBY_WIFI_DEVICES, and older releases check fine
        // location instead.
        String permission = Build.VERSION.SDK_INT >= 33 ? Manifest.permission.NEARBY_WIFI_DEVICES : Manifest.permission.ACCESS_FINE_LOCATION;
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Sends one event map to Dart. */
    public void emit(Map event) {
        handler.post(() -> methodChannel.invokeMethod("event", event));
    }

    /** Asks for the group info; the answer is cached, told to Dart and handed to then (which may be null). */
    public void requestGroup(Function1 then) {
        if (manager == null || channel == null) {
            throw new IllegalStateException("no p2p manager");
        }
        manager.requestGroupInfo(channel, new GroupInfoForwarder(this, then));
    }

    /** Creates a group; the listener answers once the group info shows it. */
    public void ensureGroup(WifiP2pManager.Channel channel, MethodChannel.Result result, int retried) {
        // retried travels into the listener, and CreateGroupRetry passes 1 when it calls again.
        manager.createGroup(channel, new GroupCreateListener(this, result, retried, channel));
    }

    public void connectToGroup(String ssid, String psk, MethodChannel.Result result) {
        // A first attempt, run at once on the caller's thread.
        new ConnectTask(this, channel, ssid, psk, result, false).run();
    }

    public void dispose() {
        disposed = true;
        // Unregistering twice throws IllegalArgumentException, which is caught, so dispose can be
        // called more than once.
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException notRegistered) {
            // already gone
        }
    }
}
