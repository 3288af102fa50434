/*
 * A Runnable that answers a method-channel result by kind. Kinds 0 and 1 succeed with null, 2
 * fails with WRITE_ERROR "short write", and any other kind succeeds with Boolean.TRUE. ReadTask
 * uses kind 2 when a write sends fewer bytes than its payload.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class ResultReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;

    public ResultReply(MethodChannel.Result methodChannelResult, int kind) {
        this.kind = kind;
        this.callback = methodChannelResult;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.callback.success(null);
                return;
            case 1:
                this.callback.success(null);
                return;
            case 2:
                this.callback.error("WRITE_ERROR", "short write", null);
                return;
            default:
                this.callback.success(Boolean.TRUE);
                return;
        }
    }
}
