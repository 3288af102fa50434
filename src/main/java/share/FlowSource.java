package share;

import android.content.Context;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.bridge.ChannelHandler;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/** The local-only hotspot that shares the app, and its channel. */
public final class FlowSource {
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final MethodChannel channel;
    public WifiManager.LocalOnlyHotspotReservation reservation;

    public FlowSource(Context context, BinaryMessenger messenger) {
        this.context = context.getApplicationContext();
        this.channel = new MethodChannel(messenger, "com.quavilor.app/share");
        channel.setMethodCallHandler(new ChannelHandler(3, this));
    }

    /** What Dart gets of a running hotspot: its ssid and passphrase, read as the running SDK allows. */
    public static Map<String, Object> reservationInfo(WifiManager.LocalOnlyHotspotReservation reservation) {
        Map<String, Object> info = new HashMap<>();
        if (Build.VERSION.SDK_INT >= 30) {
            SoftApConfiguration config = reservation.getSoftApConfiguration();
            boolean named = Build.VERSION.SDK_INT >= 33 && config.getWifiSsid() != null;
            info.put("ssid", named ? config.getWifiSsid().toString().replace("\"", "") : config.getSsid());
            info.put("psk", config.getPassphrase());
        } else {
            WifiConfiguration config = reservation.getWifiConfiguration();
            info.put("ssid", config.SSID);
            info.put("psk", config.preSharedKey);
        }
        return info;
    }
}
