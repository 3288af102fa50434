package app.bridge;

import channel.MethodChannelResult;

public final class ResultReply implements Runnable {
    public final int kind;
    public final MethodChannelResult callback;

    public ResultReply(MethodChannelResult methodChannelResult, int kind) {
        this.kind = kind;
        this.callback = methodChannelResult;
    }

    @Override
    public final void run() {
        // kind selects the reply: 0 and 1 succeed with null, 2 reports a short write, any other
        // value succeeds with true.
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
