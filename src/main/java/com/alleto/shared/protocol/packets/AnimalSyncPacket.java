/*
 * Converts one animal record to bytes and back. The layout is the UUID as two big-endian longs, a
 * 4-byte length, the UTF-8 type bytes, then x and y as doubles. decode reads the fields in exactly
 * the order encode writes them, so the two methods must change together.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class AnimalSyncPacket {

    public record AnimalDto(UUID id, String type, double x, double y) {}

    public static byte[] encode(AnimalDto a) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(a.id().getMostSignificantBits());
        data.writeLong(a.id().getLeastSignificantBits());
        byte[] t = a.type().getBytes(StandardCharsets.UTF_8);
        data.writeInt(t.length); data.write(t);
        data.writeDouble(a.x());
        data.writeDouble(a.y());
        return out.toByteArray();
    }

    public static AnimalDto decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // Java evaluates constructor arguments left to right, so the first readLong becomes the
        // most significant half, matching encode.
        UUID id = new UUID(in.readLong(), in.readLong());
        // readNBytes stops at the end of the payload, so a truncated string gives fewer bytes
        // instead of failing. The following readDouble calls then throw EOFException.
        String type = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        return new AnimalDto(id, type, in.readDouble(), in.readDouble());
    }
}
