package com.quavilor.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import engine.EngineCache;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Plays the Dart side through the Flutter stand-in's seam: calls channels, records what the app sends. */
public final class Dart {
    private static final StandardMethodCodec CODEC = StandardMethodCodec.INSTANCE;

    /** What the app sent to Dart: a method call (method set) or an event (method null). */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object value;

        Message(String channel, String method, Object value) {
            this.channel = channel;
            this.method = method;
            this.value = value;
        }

        @Override
        public String toString() {
            return channel + (method != null ? " " + method + " " : " event ") + show(value);
        }
    }

    public final List<Message> sent = new ArrayList<>();

    public Dart() {
        DartExecutor.dartSide = (channel, message, reply) -> {
            Message m;
            if (message == null) {
                m = new Message(channel, null, null);
            } else if (message.get(0) == 7) {
                MethodCall call = CODEC.decodeMethodCall(message);
                m = new Message(channel, call.method, call.arguments);
            } else {
                Object value;
                try {
                    value = CODEC.decodeEnvelope(message);
                } catch (StandardMethodCodec.FlutterException e) {
                    value = "error " + e.code + ": " + e.getMessage();
                }
                m = new Message(channel, null, value);
            }
            synchronized (sent) {
                sent.add(m);
            }
            if (reply != null) {
                reply.reply(null);
            }
        };
    }

    /** A call on its way: answered once reply is set. */
    public static final class Pending {
        private ByteBuffer reply;
        private boolean answered;

        public synchronized boolean answered() {
            return answered;
        }
    }

    /** Calls a method on a channel of the cached engine without waiting. */
    public Pending start(String channel, String method, Object arguments) {
        Pending pending = new Pending();
        DartExecutor executor = EngineCache.getInstance().get(XprsApplication.ENGINE_ID).getDartExecutor();
        executor.dispatchFromDart(channel, CODEC.encodeMethodCall(new MethodCall(method, arguments)), reply -> {
            synchronized (pending) {
                pending.reply = reply;
                pending.answered = true;
            }
        });
        return pending;
    }

    /** Calls a method on a channel of the cached engine and waits for the answer. */
    public Object call(String channel, String method, Object arguments) {
        return answer(start(channel, method, arguments));
    }

    /** Runs the main thread until the call is answered; its value, an Error or NOT_IMPLEMENTED. */
    public Object answer(Pending pending) {
        long end = System.currentTimeMillis() + 10_000;
        while (!pending.answered()) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pending.answered()) {
                break;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer");
            }
            sleep(5);
        }
        if (pending.reply == null) {
            return NOT_IMPLEMENTED;
        }
        try {
            return CODEC.decodeEnvelope(pending.reply);
        } catch (StandardMethodCodec.FlutterException e) {
            return new Error(e.code, e.getMessage());
        }
    }

    public static final Object NOT_IMPLEMENTED = "notImplemented";

    /** An error answer. */
    public static final class Error {
        public final String code;
        public final String message;

        Error(String code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public String toString() {
            return "error " + code + ": " + message;
        }
    }

    /** The messages sent so far on a channel. */
    public List<Message> on(String channel) {
        List<Message> found = new ArrayList<>();
        synchronized (sent) {
            for (Message m : sent) {
                if (m.channel.equals(channel)) {
                    found.add(m);
                }
            }
        }
        return found;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String show(Object value) {
        if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        }
        return String.valueOf(value);
    }
}
