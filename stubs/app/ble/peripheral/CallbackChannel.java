// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import app.callbacks.Reply;
import io.flutter.plugin.common.BinaryMessenger;

public final class CallbackChannel {
    public BinaryMessenger messenger;
    public String channelName;

    public void send(boolean ok, String message, Reply reply) {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
