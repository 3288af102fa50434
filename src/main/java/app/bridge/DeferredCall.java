package app.bridge;

import io.flutter.plugin.common.MethodChannel;

/** Posted to the main thread: kind 3 sends a player event to Dart, kind 4 answers a result with a value. */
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
        if (kind == 3) {
            ((VideoBridge) target).send((java.util.Map) value);
        } else {
            ((MethodChannel.Result) target).success(value);
        }
    }
}
