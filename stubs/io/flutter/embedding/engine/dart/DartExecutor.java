/*
 * Stand-in for Flutter's io.flutter.embedding.engine.dart.DartExecutor, the engine's BinaryMessenger.
 * No Dart runs here: the Dart side is played by a caller (a test or the start example) through the
 * "Dart side" methods below. Messages go through the codecs in both directions as with Flutter;
 * Dart-side values are encoded as Dart does (an int that fits in 32 bits travels as INT, so the
 * platform receives an Integer; a larger one a Long).
 */
package io.flutter.embedding.engine.dart;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.FlutterException;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.common.StandardMethodCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewsController;

public class DartExecutor implements BinaryMessenger {
    /** StandardMessageCodec as the Dart side writes ints. */
    private static final StandardMessageCodec DART_CODEC = new StandardMessageCodec() {
        @Override
        protected void writeValue(ByteArrayOutputStream stream, Object value) {
            boolean small = value instanceof Long && (Long) value == ((Long) value).intValue();
            super.writeValue(stream, small ? Integer.valueOf(((Long) value).intValue()) : value);
        }
    };
    private static final StandardMethodCodec DART_METHOD_CODEC = new StandardMethodCodec(DART_CODEC);

    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final List<DartCall> callsToDart = new ArrayList<>();
    private final PlatformViewsController platformViewsController;

    public DartExecutor(PlatformViewsController platformViewsController) {
        this.platformViewsController = platformViewsController;
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    /** Platform to Dart: the call is recorded for the Dart side, which answers it with success(null). */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        // Every message to Dart must be a standard-codec method call, since anything else fails to
        // decode here; Flutter passes any bytes on.
        callsToDart.add(new DartCall(channel, DART_METHOD_CODEC.decodeMethodCall(message)));
        if (callback != null) {
            callback.reply(DART_METHOD_CODEC.encodeSuccessEnvelope(null));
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

    // *** Dart side

    /** Dart side: calls method on a platform channel; the Reply fills in when the platform answers. */
    public Reply invokeMethod(String channel, String method, Object arguments) {
        Reply reply = new Reply(channel, new MethodCall(method, arguments));
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            // The handler runs on the caller's thread before invokeMethod returns; with Flutter it
            // runs later, on the platform thread.
            handler.onMessage(DART_METHOD_CODEC.encodeMethodCall(reply.call), reply);
        }
        return reply;
    }

    /** Dart side: every call the platform made on Dart so far, oldest first. */
    public List<DartCall> getCallsToDart() {
        return callsToDart;
    }

    /** Dart side: creates platform view viewId of a registered type, with creation params. */
    public PlatformView createPlatformView(String viewType, int viewId, Object creationParams) {
        return platformViewsController.createView(viewType, viewId, DART_CODEC.encodeMessage(creationParams));
    }

    /** A call the platform made on Dart. */
    public static final class DartCall {
        public final String channel;
        public final MethodCall call;

        DartCall(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public String toString() {
            return channel + " <- " + call.method + "(" + format(call.arguments) + ")";
        }
    }

    /** The platform's answer to a Dart call: success with result, error, or notImplemented. */
    public static final class Reply implements BinaryReply {
        public final String channel;
        public final MethodCall call;
        public boolean done;
        public boolean notImplemented;
        public Object result;
        public String errorCode;
        public String errorMessage;
        public Object errorDetails;

        Reply(String channel, MethodCall call) {
            this.channel = channel;
            this.call = call;
        }

        @Override
        public void reply(ByteBuffer reply) {
            if (done) {
                throw new IllegalStateException("Reply already submitted");
            }
            done = true;
            if (reply == null) {
                notImplemented = true;
                return;
            }
            try {
                result = DART_METHOD_CODEC.decodeEnvelope(reply);
            } catch (FlutterException e) {
                errorCode = e.code;
                errorMessage = e.getMessage();
                errorDetails = e.details;
            }
        }

        @Override
        public String toString() {
            String answer = !done ? "(no reply yet)"
                    : notImplemented ? "notImplemented"
                    : errorCode != null ? "error " + errorCode + ": " + errorMessage
                    : "success " + format(result);
            return channel + " -> " + call.method + "(" + format(call.arguments) + ") = " + answer;
        }
    }

    private static String format(Object value) {
        if (value instanceof int[]) {
            return Arrays.toString((int[]) value);
        } else if (value instanceof long[]) {
            return Arrays.toString((long[]) value);
        } else if (value instanceof double[]) {
            return Arrays.toString((double[]) value);
        } else if (value instanceof byte[]) {
            return Arrays.toString((byte[]) value);
        } else if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(format(item));
            }
            return items.toString();
        } else if (value instanceof Map) {
            List<String> entries = new ArrayList<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                entries.add(entry.getKey() + "=" + format(entry.getValue()));
            }
            return "{" + String.join(", ", entries) + "}";
        }
        return String.valueOf(value);
    }
}
