/*
 * Defines the request and result payloads for feeding a colonist. The request is just the
 * colonist's UUID as two longs, sixteen bytes in all. The result adds a success flag, a
 * length-prefixed UTF-8 message, the same UUID and the colonist's hunger, and decodeResult reads
 * these into a Result in the order encodeResult writes them.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class FeedColonistPacket {
    public static byte[] encodeRequest(UUID colonistId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // Most significant half first; decodeRequest relies on this order when it passes the two
        // reads to the UUID constructor left to right.
        data.writeLong(colonistId.getMostSignificantBits());
        data.writeLong(colonistId.getLeastSignificantBits());
        return out.toByteArray();
    }

    public static UUID decodeRequest(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new UUID(in.readLong(), in.readLong());
    }

    public static byte[] encodeResult(boolean success, String message, UUID colonistId, float hunger) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(success);
        // message is dereferenced, so a null message throws NullPointerException before any
        // payload is produced.
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        data.writeInt(msg.length);
        data.write(msg);
        data.writeLong(colonistId.getMostSignificantBits());
        data.writeLong(colonistId.getLeastSignificantBits());
        data.writeFloat(hunger);
        return out.toByteArray();
    }

    /**
     * Result mirrors the parameters of encodeResult one for one.
     */
    public record Result(boolean success, String message, UUID colonistId, float hunger) {}

    public static Result decodeResult(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        boolean success = in.readBoolean();
        // The message has variable length, so its prefix and bytes must be consumed before the
        // UUID can be read.
        String message = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        UUID id = new UUID(in.readLong(), in.readLong());
        float hunger = in.readFloat();
        return new Result(success, message, id, hunger);
    }
}
