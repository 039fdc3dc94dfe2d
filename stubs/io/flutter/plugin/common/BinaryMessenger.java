/*
 * Stand-in for Flutter's io.flutter.plugin.common.BinaryMessenger: sends encoded messages to Dart
 * on a named channel and lets the platform set the handler for messages Dart sends on a channel.
 */
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {
    void send(String channel, ByteBuffer message);

    void send(String channel, ByteBuffer message, BinaryReply callback);

    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Called once with the encoded reply, or with null when nothing handles the message. */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
