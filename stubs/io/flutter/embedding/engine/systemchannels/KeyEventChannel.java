// Stand-in for the Flutter embedding's key event system channel (its response handler only).
package io.flutter.embedding.engine.systemchannels;

public final class KeyEventChannel {
    public interface EventResponseHandler {
        void onFrameworkResponse(boolean isEventHandled);
    }
}
