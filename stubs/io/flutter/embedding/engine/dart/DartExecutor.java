// Stand-in for the Flutter embedding's DartExecutor, the engine's BinaryMessenger. No Dart VM runs
// here: this class is the seam where the Dart side is played. dispatchFromDart delivers an encoded
// message from "Dart" on a named channel and hands the encoded reply back; whatever the app sends
// to Dart is handed on to the DartSide listener set in dartSide (replies to it may come back).
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    /** Whoever plays the Dart side: gets every message the app sends to Dart. */
    public static volatile DartSide dartSide;

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private boolean executingDart;

    public void executeDartEntrypoint(DartEntrypoint entrypoint, List<String> dartEntrypointArgs) {
        executingDart = true;
    }

    public boolean isExecutingDart() {
        return executingDart;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartSide side = dartSide;
        if (side != null) {
            side.onMessage(channel, message, callback);
        } else if (callback != null) {
            callback.reply(null);
        }
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Delivers a message from Dart; a channel with no handler answers null at once. */
    public void dispatchFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }

    /** The Dart side's end of the messenger. */
    public interface DartSide {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    public static final class DartEntrypoint {
        public final String pathToBundle;
        public final String libraryPath;
        public final String functionName;

        public DartEntrypoint(String pathToBundle, String libraryPath, String functionName) {
            this.pathToBundle = pathToBundle;
            this.libraryPath = libraryPath;
            this.functionName = functionName;
        }

        public static DartEntrypoint createDefault() {
            return new DartEntrypoint("flutter_assets", null, "main");
        }
    }
}
