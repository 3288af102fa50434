package app.bridge;

import channel.MethodChannelResult;

public final class BooleanReply implements Runnable {
    public final MethodChannelResult callback;
    public final boolean value;

    public BooleanReply(MethodChannelResult methodChannelResult, boolean value) {
        this.callback = methodChannelResult;
        this.value = value;
    }

    @Override
    public final void run() {
        // Boxed through valueOf, so the reply is always Boolean.TRUE or Boolean.FALSE.
        Boolean result = Boolean.valueOf(this.value);
        this.callback.success(result);
    }
}
