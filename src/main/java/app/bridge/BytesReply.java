/*
 * A Runnable that completes a Flutter method-channel result with a byte array when run. ReadTask
 * posts it with kind 1 to the main handler after a successful read.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class BytesReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final byte[] data;

    public BytesReply(MethodChannel.Result methodChannelResult, byte[] data, int kind) {
        this.kind = kind;
        this.callback = methodChannelResult;
        this.data = data;
    }

    @Override
    public final void run() {
        // All three branches send the same success reply, so kind only tags where the reply came
        // from.
        switch (this.kind) {
            case 0:
                this.callback.success(this.data);
                return;
            case 1:
                this.callback.success(this.data);
                return;
            default:
                this.callback.success(this.data);
                return;
        }
    }
}
