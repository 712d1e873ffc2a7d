/*
 * Serializes a list of colonist snapshots into one binary payload and reads it back. ColonistDto
 * copies the fields of a ColonistState, and encode writes a count followed by one record per
 * colonist. Decode must read the fields in exactly the order encode writes them, because nothing
 * in the payload marks where one field ends and the next begins.
 */
package com.alleto.shared.protocol.packets;

import com.alleto.shared.survival.ColonistState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ColonistsSnapshotPacket {
    public record ColonistDto(UUID id, String name, double x, double y, float hunger) {
        public static ColonistDto from(ColonistState state) {
            return new ColonistDto(state.id(), state.name(), state.x(), state.y(), state.hunger());
        }
    }

    public static byte[] encode(List<ColonistDto> colonists) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The count comes first so decode can size its list and knows how many records follow; an
        // empty list yields just the four bytes of a zero count.
        data.writeInt(colonists.size());
        for (ColonistDto colonist : colonists) {
            data.writeLong(colonist.id().getMostSignificantBits());
            data.writeLong(colonist.id().getLeastSignificantBits());
            // The length prefix counts UTF-8 bytes, not characters, so a name like "Zoë" is
            // written with length 4.
            byte[] name = colonist.name().getBytes(StandardCharsets.UTF_8);
            data.writeInt(name.length);
            data.write(name);
            data.writeDouble(colonist.x());
            data.writeDouble(colonist.y());
            data.writeFloat(colonist.hunger());
        }
        return out.toByteArray();
    }

    public static List<ColonistDto> decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int count = in.readInt();
        List<ColonistDto> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Java evaluates constructor arguments left to right, so the first long read becomes
            // the most significant half, matching the write order in encode.
            UUID id = new UUID(in.readLong(), in.readLong());
            String name = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
            list.add(new ColonistDto(id, name, in.readDouble(), in.readDouble(), in.readFloat()));
        }
        return list;
    }
}
