/*
 * A Runnable that fails a method-channel result for a named device. Kind 0 sends OPEN_FAILED with
 * "cannot open " plus the name, and any other kind sends NOT_SUPPORTED with "no bulk endpoints on
 * " plus the name; details are null in both cases.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class OpenErrorReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final String name;

    public OpenErrorReply(MethodChannel.Result methodChannelResult, String name, int kind) {
        this.kind = kind;
        this.callback = methodChannelResult;
        this.name = name;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MethodChannel.Result result = this.callback;
                String deviceName = this.name;
                // A null name makes concat throw, so no reply is sent.
                result.error("OPEN_FAILED", "cannot open ".concat(deviceName), null);
                return;
            }
            default: {
                MethodChannel.Result result = this.callback;
                String deviceName = this.name;
                result.error("NOT_SUPPORTED", "no bulk endpoints on ".concat(deviceName), null);
                return;
            }
        }
    }
}
