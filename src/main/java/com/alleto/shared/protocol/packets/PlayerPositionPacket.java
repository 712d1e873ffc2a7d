/*
 * Serializes a character's id, name, position, facing and a timestamp. The five-argument Position
 * constructor stamps the current local time. Encode always writes that timestamp last, while
 * decode treats it as optional and substitutes the receiver's own clock when fewer than eight
 * bytes remain after the yaw.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class PlayerPositionPacket {

    public record Position(UUID characterId, String name, double x, double y, float yaw,
                           long serverTimeMs) {
        /**
         * Fills serverTimeMs with the clock of whichever process builds the Position.
         */
        public Position(UUID characterId, String name, double x, double y, float yaw) {
            this(characterId, name, x, y, yaw, System.currentTimeMillis());
        }
    }

    public static byte[] encode(Position position) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(position.characterId().getMostSignificantBits());
        data.writeLong(position.characterId().getLeastSignificantBits());
        // A null name is written as zero length and decode maps an empty name back to null, so
        // null round-trips and an empty name also arrives as null.
        byte[] nameBytes = (position.name() != null ? position.name() : "").getBytes(StandardCharsets.UTF_8);
        data.writeInt(nameBytes.length);
        data.write(nameBytes);
        data.writeDouble(position.x());
        data.writeDouble(position.y());
        data.writeFloat(position.yaw());
        data.writeLong(position.serverTimeMs());
        return out.toByteArray();
    }

    public static Position decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        UUID id = new UUID(in.readLong(), in.readLong());
        String name = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        double x = in.readDouble();
        double y = in.readDouble();
        float yaw = in.readFloat();
        // On a ByteArrayInputStream, available() is the exact count of unread bytes, so a payload
        // ending right after yaw still decodes, with the local time in place of the timestamp.
        long time = in.available() >= Long.BYTES ? in.readLong() : System.currentTimeMillis();
        return new Position(id, name.isEmpty() ? null : name, x, y, yaw, time);
    }
}
