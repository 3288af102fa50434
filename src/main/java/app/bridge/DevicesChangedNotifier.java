/*
 * Sends "onDevicesChanged" with no arguments and no reply handler over
 * UsbPermissionRegistry.channel. Both modes do the same thing, and nothing is sent while the
 * channel is null.
 */
package app.bridge;

/** Notifies the Dart side that the list of USB devices changed. */
public final class DevicesChangedNotifier implements Runnable {
    public final int mode;

    public DevicesChangedNotifier(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                io.flutter.plugin.common.MethodChannel channel = UsbPermissionRegistry.channel;
                if (channel != null) {
                    channel.invokeMethod("onDevicesChanged", null, null);
                    break;
                }
                break;
            default:
                io.flutter.plugin.common.MethodChannel current = UsbPermissionRegistry.channel;
                if (current != null) {
                    current.invokeMethod("onDevicesChanged", null, null);
                    break;
                }
                break;
        }
    }
}
