package app.bridge;

import io.flutter.plugin.common.MethodChannel;

/** A reply posted to the main thread; kind 4 answers a result with a value. */
public final class DeferredCall implements Runnable {
    public final Object target;
    public final int kind;
    public final Object value;

    public DeferredCall(Object target, int kind, Object value) {
        this.target = target;
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                ((MethodChannel.Result) target).success(value);
        }
    }
}
