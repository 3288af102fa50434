package app.bridge;

/** Notifies the Dart side that the list of USB devices changed. */
public final class DevicesChangedNotifier implements Runnable {
    public final int mode;

    public DevicesChangedNotifier(int mode) {
        this.mode = mode;
    }

    @Override
    public final void run() {
        // Every mode sends the same event; the mode value does not change behavior.
        switch (this.mode) {
            case 0:
                m1.i_2 channel = UsbSerialBridge.channel;
                // While no channel is attached, nothing is sent.
                if (channel != null) {
                    channel.a("onDevicesChanged", null, null);
                    break;
                }
                break;
            default:
                m1.i_2 current = UsbSerialBridge.channel;
                if (current != null) {
                    current.a("onDevicesChanged", null, null);
                    break;
                }
                break;
        }
    }
}
