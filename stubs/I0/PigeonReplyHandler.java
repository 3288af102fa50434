// Compile stand-in for a type of the ble_peripheral plugin, which is not part of this program: only its
// unreachable kind touches it.
package I0;

import io.flutter.plugin.common.BasicMessageChannel;

public final class PigeonReplyHandler implements BasicMessageChannel.Reply {
    public PigeonReplyHandler(Object responder, int kind, String channelName) {
    }

    @Override
    public void reply(Object reply) {
        throw new UnsupportedOperationException("ble_peripheral");
    }
}
