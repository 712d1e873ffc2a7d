/*
 * Encodes a login response whose size depends on the outcome. The success flag and message are
 * always present, while the character id, name and spawn coordinates follow only on success.
 * Decode checks that same flag before reading further, so both sides branch on the first byte and
 * must agree on the order of the success fields.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class LoginResponsePacket {

    public record Response(boolean success, String message, UUID characterId, String characterName,
                           double spawnX, double spawnY) {
    }

    public static byte[] encode(Response response) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(response.success());
        writeUtf(data, response.message());
        // On failure the payload ends after the message, so characterId may be null then; on
        // success it is dereferenced and must be set.
        if (response.success()) {
            data.writeLong(response.characterId().getMostSignificantBits());
            data.writeLong(response.characterId().getLeastSignificantBits());
            writeUtf(data, response.characterName());
            data.writeDouble(response.spawnX());
            data.writeDouble(response.spawnY());
        }
        return out.toByteArray();
    }

    public static Response decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        boolean success = in.readBoolean();
        String message = readUtf(in);
        if (!success) {
            // A failure decodes with null id and name and a spawn of 0,0, whatever values the
            // sender's Response held.
            return new Response(false, message, null, null, 0, 0);
        }
        UUID id = new UUID(in.readLong(), in.readLong());
        String name = readUtf(in);
        double x = in.readDouble();
        double y = in.readDouble();
        return new Response(true, message, id, name, x, y);
    }

    /**
     * Null is written as length zero, so a null message or character name decodes as an empty
     * string rather than null.
     */
    private static void writeUtf(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s != null ? s.getBytes(StandardCharsets.UTF_8) : new byte[0];
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static String readUtf(DataInputStream in) throws IOException {
        int len = in.readInt();
        return new String(in.readNBytes(len), StandardCharsets.UTF_8);
    }
}
