// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package app.ble.peripheral;

import app.callbacks.Reply;
import io.flutter.plugin.common.BasicMessageChannel;

public final class ReplyHandler implements BasicMessageChannel.Reply {
    public ReplyHandler(Reply reply, String channelName, int kind) {
    }

    @Override
    public void reply(Object reply) {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
