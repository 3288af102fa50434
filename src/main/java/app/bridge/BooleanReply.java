/*
 * A Runnable that sends a boxed boolean to a Flutter method-channel result, so the reply can be
 * posted to a Handler and sent from that handler's thread.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class BooleanReply implements Runnable {
    public final MethodChannel.Result callback;
    public final boolean value;

    public BooleanReply(MethodChannel.Result methodChannelResult, boolean value) {
        this.callback = methodChannelResult;
        this.value = value;
    }

    @Override
    public final void run() {
        Boolean result = Boolean.valueOf(this.value);
        this.callback.success(result);
    }
}
