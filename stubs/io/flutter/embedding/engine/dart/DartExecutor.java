/*
 * Stand-in for the Flutter embedding's DartExecutor (host). There is no Dart VM: the Dart side is
 * whoever calls handleMessageFromDart and sets a DartReceiver for what the platform sends.
 * Messages are handed over on the calling thread.
 */
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;

public final class DartExecutor implements BinaryMessenger {
    private final ConcurrentHashMap<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartReceiver receiver;

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** Platform to Dart. */
    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartReceiver dart = receiver;
        if (dart != null) {
            dart.onMessage(channel, message == null ? null : rewind(message), callback);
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

    /** Dart to platform: a channel with no handler answers null, which reads as not-implemented. */
    public void handleMessageFromDart(String channel, ByteBuffer message, BinaryReply reply) {
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
            return;
        }
        handler.onMessage(message == null ? null : rewind(message), r -> reply.reply(r == null ? null : rewind(r)));
    }

    public void setDartReceiver(DartReceiver receiver) {
        this.receiver = receiver;
    }

    private static ByteBuffer rewind(ByteBuffer buffer) {
        return buffer.position() == 0 ? buffer : buffer.flip();
    }

    public interface DartReceiver {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }
}
