/*
 * A broadcast receiver whose kind picks its job. Kind 0 turns screen on/off broadcasts into a
 * power.screen call on a Flutter channel, and every other kind handles USB permission, attach and
 * detach broadcasts. USB handling updates UsbPermissionRegistry and posts notifiers to its main
 * handler instead of calling Flutter inline.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.quavilor.app.MainActivity;
import com.quavilor.app.XprsApplication;

public final class SystemEventReceiver extends BroadcastReceiver {
    public final int kind;

    public SystemEventReceiver(int kind) {
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                if (intent == null) return;
                String action = intent.getAction();
                if (action == null) return;
                // Both unlock and screen-on count as on, so an unlock that follows screen-on sends
                // true twice.
                Boolean on = switch (action) {
                    case Intent.ACTION_USER_PRESENT, Intent.ACTION_SCREEN_ON -> true;
                    case Intent.ACTION_SCREEN_OFF -> false;
                    default -> {
                        // Altres accions no afecten l'estat de la pantalla.
                        yield null;
                    }
                };
                if (on == null) return;
                // Prefereix el canal de l'aplicació; si no n'hi ha, el de MainActivity.
                try {
                    MethodChannel channel = XprsApplication.channel;
                    if (channel == null) {
                        channel = MainActivity.channel;
                    }
                    // The call expects no reply. Any Throwable is swallowed so that a channel
                    // problem cannot escape the receiver.
                    if (channel != null) channel.invokeMethod("power.screen", on, null);
                } catch (Throwable ignored) { }
                return;
            default:
                // continua sota
        }
        if (intent == null) return;
        String action = intent.getAction();
        if (action == null) return;
        // API 33 added the typed getParcelableExtra; older versions use the untyped form with a
        // cast.
        UsbDevice usbDevice = Build.VERSION.SDK_INT >= 33
            ? intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class)
            : (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
        switch (action) {
            case "com.quavilor.app.USB_PERMISSION" -> {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (usbDevice != null) {
                    String name = usbDevice.getDeviceName();
                    if (name != null) {
                        // The pending result is removed by device name before the notifier is
                        // posted, so a given entry is handed on only once.
                        MethodChannel.Result pend = UsbPermissionRegistry.pendingByName.remove(name);
                        UsbPermissionRegistry.mainHandler.post(new PermissionNotifier(pend, granted, name));
                    }
                }
            }
            case UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                if (usbDevice != null) {
                    String name = usbDevice.getDeviceName();
                    // The registry entry is closed by name. The change notice below is posted even
                    // when the device extra is missing.
                    if (name != null) UsbPermissionRegistry.close(name);
                }
                UsbPermissionRegistry.mainHandler.post(new DevicesChangedNotifier(0));
            }
            // Attach only posts the change notice, and actions not listed here are ignored.
            case UsbManager.ACTION_USB_DEVICE_ATTACHED ->
                UsbPermissionRegistry.mainHandler.post(new DevicesChangedNotifier(1));
        }
    }
}
