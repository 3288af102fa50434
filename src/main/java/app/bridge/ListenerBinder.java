/*
 * Binds the two Flutter event streams to the bridge: kind 0 supplies statusSink, any other kind
 * eventSink.
 */
package app.bridge;

public final class ListenerBinder implements io.flutter.plugin.common.EventChannel.StreamHandler {
    public final int kind;
    public final BleBridge owner;

    public ListenerBinder(BleBridge bridge, int index) {
        this.kind = index;
        this.owner = bridge;
    }

    @Override
    public final void onListen(Object arguments, io.flutter.plugin.common.EventChannel.EventSink callback) {
        switch (this.kind) {
            case 0:
                // After release a new listener is not stored, while onCancel clears its sink
                // whether or not the bridge is released.
                if (!this.owner.released) {
                    this.owner.statusSink = callback;
                }
                return;
            default:
                if (!this.owner.released) {
                    this.owner.eventSink = callback;
                }
                return;
        }
    }

    @Override
    public final void onCancel(Object arguments) {
        if (this.kind == 0) {
            this.owner.statusSink = null;
        } else {
            this.owner.eventSink = null;
        }
    }
}
