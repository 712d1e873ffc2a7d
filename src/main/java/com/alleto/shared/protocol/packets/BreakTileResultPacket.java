/*
 * Builds and parses the server's reply to a tile-break request: a boolean success flag followed by
 * a message. The message is written as a 4-byte length plus UTF-8 bytes, not with writeUTF.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Server → client : result of a BREAK_TILE_REQUEST.
 *
 * Encoding:
 *   [success: boolean][message: String]
 */
public final class BreakTileResultPacket {
    /**
     * The private constructor blocks instantiation, because every member is static.
     */
    private BreakTileResultPacket() {}

    public static byte[] encode(boolean success, String message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(success);
        // The message must be non-null, since calling getBytes on null throws
        // NullPointerException.
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        data.writeInt(msg.length); data.write(msg);
        return out.toByteArray();
    }

    public record Result(boolean success, String message) {}

    public static Result decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        boolean success = in.readBoolean();
        // The length is read first, and then exactly that many bytes are decoded as UTF-8.
        String message = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        return new Result(success, message);
    }
}
