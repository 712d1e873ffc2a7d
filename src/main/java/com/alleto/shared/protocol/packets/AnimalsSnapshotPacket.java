/*
 * Encodes a list of animals as an int count followed by entries. Each entry repeats
 * AnimalSyncPacket's per-animal layout inline rather than calling its encode. decode checks the
 * count against the remaining bytes before allocating, then reads entries in order.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Liste compacte d'animaux (au login). */
public final class AnimalsSnapshotPacket {

    /** Smallest encoded entry: id (2×long) + type length (int) + x, y (2×double). */
    private static final int MIN_ENTRY_BYTES = 16 + 4 + 16;

    public static byte[] encode(List<AnimalSyncPacket.AnimalDto> animals) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The count comes first so that decode knows how many entries to loop over.
        data.writeInt(animals.size());
        for (var a : animals) {
            data.writeLong(a.id().getMostSignificantBits());
            data.writeLong(a.id().getLeastSignificantBits());
            byte[] t = a.type().getBytes(StandardCharsets.UTF_8);
            data.writeInt(t.length); data.write(t);
            data.writeDouble(a.x());
            data.writeDouble(a.y());
        }
        return out.toByteArray();
    }

    public static List<AnimalSyncPacket.AnimalDto> decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int count = in.readInt();
        // Every entry takes at least 36 bytes, even with an empty type, so the count cannot exceed
        // the remaining bytes divided by 36. For example, with 100 bytes left, 100 / 36 = 2, so a
        // count of 3 is rejected before the ArrayList capacity is set. available() on a
        // ByteArrayInputStream returns the exact number of unread bytes.
        if (count < 0 || count > in.available() / MIN_ENTRY_BYTES) {
            throw new IOException("Invalid animal count: " + count);
        }
        List<AnimalSyncPacket.AnimalDto> list = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            UUID id = new UUID(in.readLong(), in.readLong());
            String type = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
            list.add(new AnimalSyncPacket.AnimalDto(id, type, in.readDouble(), in.readDouble()));
        }
        return list;
    }
}
