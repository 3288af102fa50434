/*
 * A Runnable that fails a method-channel result with a code chosen by kind, using the throwable's
 * message and no details. Kinds 0 and 3 send IO_ERROR, 1 sends WRITE_ERROR, 2 sends READ_ERROR,
 * and any other kind sends OPEN_FAILED; ReadTask uses 0 for a single exchange and 3 for a batch.
 */
package app.bridge;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReply implements Runnable {
    public final int kind;
    public final MethodChannel.Result callback;
    public final Throwable error;

    public ErrorReply(MethodChannel.Result methodChannelResult, Throwable error, int kind) {
        this.kind = kind;
        this.callback = methodChannelResult;
        this.error = error;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                // getMessage can return null, and then the error reply carries no message text.
                String message = this.error.getMessage();
                this.callback.error("IO_ERROR", message, null);
                return;
            }
            case 1: {
                String message = this.error.getMessage();
                this.callback.error("WRITE_ERROR", message, null);
                return;
            }
            case 2: {
                String message = this.error.getMessage();
                this.callback.error("READ_ERROR", message, null);
                return;
            }
            case 3: {
                String message = this.error.getMessage();
                this.callback.error("IO_ERROR", message, null);
                return;
            }
            default: {
                String message = this.error.getMessage();
                this.callback.error("OPEN_FAILED", message, null);
                return;
            }
        }
    }
}
