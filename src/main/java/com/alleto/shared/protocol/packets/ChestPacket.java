/*
 * Wire formats for chests. Each format writes the building UUID as two longs and each string as a
 * 4-byte length plus UTF-8 bytes. The open request holds only the id. The open result adds a
 * status, a message and the inventory JSON, and it can be fully decoded or skipped through to the
 * JSON alone. A transfer sends the direction as the enum ordinal. decodeBuildingId reads just the
 * first 16 bytes, which is also where the transfer payload begins.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Paquets liés aux coffres.
 *
 * CHEST_OPEN_REQUEST  → [buildingId: 2×long]
 * CHEST_OPEN_RESULT   → [success: bool][message: UTF][buildingId: 2×long][inventoryJson: UTF]
 * CHEST_TRANSFER      → [buildingId: 2×long][direction: byte]
 *                        direction 0 = TO_CHEST, 1 = TO_PLAYER
 *                        [itemTypeName: UTF][count: int]
 */
public final class ChestPacket {

    public static byte[] encodeOpenRequest(UUID buildingId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(buildingId.getMostSignificantBits());
        data.writeLong(buildingId.getLeastSignificantBits());
        return out.toByteArray();
    }

    public static UUID decodeBuildingId(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new UUID(in.readLong(), in.readLong());
    }

    // ── CHEST_OPEN_RESULT ────────────────────────────────────────────────────

    public static byte[] encodeOpenResult(boolean success, String message,
                                          UUID buildingId, String inventoryJson) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(success);
        // The message must be non-null here, unlike inventoryJson, which is null-checked on the
        // next line.
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        data.writeInt(msg.length); data.write(msg);
        data.writeLong(buildingId.getMostSignificantBits());
        data.writeLong(buildingId.getLeastSignificantBits());
        // A null inventory is written as length 0, so decoding it yields an empty string, not
        // null.
        byte[] inv = inventoryJson != null ? inventoryJson.getBytes(StandardCharsets.UTF_8) : new byte[0];
        data.writeInt(inv.length); data.write(inv);
        return out.toByteArray();
    }

    public record OpenResult(boolean success, String message, UUID buildingId, String inventoryJson) {}

    public static OpenResult decodeOpenResult(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        boolean success = in.readBoolean();
        String message = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        UUID id = new UUID(in.readLong(), in.readLong());
        String json = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        return new OpenResult(success, message, id, json);
    }

    /**
     * This skips the status, the message and the id in the same order that decodeOpenResult reads
     * them, so the two methods must change together with encodeOpenResult.
     */
    public static String decodeInventoryJson(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readBoolean(); // success
        in.readNBytes(in.readInt()); // message
        in.readLong(); in.readLong(); // buildingId
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }

    // ── CHEST_TRANSFER ───────────────────────────────────────────────────────

    public enum TransferDir { TO_CHEST, TO_PLAYER }

    public static byte[] encodeTransfer(UUID buildingId, TransferDir dir,
                                        String itemName, int count) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(buildingId.getMostSignificantBits());
        data.writeLong(buildingId.getLeastSignificantBits());
        data.writeByte(dir.ordinal());
        byte[] name = itemName.getBytes(StandardCharsets.UTF_8);
        data.writeInt(name.length); data.write(name);
        data.writeInt(count);
        return out.toByteArray();
    }

    public static Object[] decodeTransfer(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        UUID id = new UUID(in.readLong(), in.readLong());
        // readByte is signed, and any value other than 0 or 1 makes the array index throw
        // ArrayIndexOutOfBoundsException.
        TransferDir dir = TransferDir.values()[in.readByte()];
        String item = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        int count = in.readInt();
        // Callers must cast the entries by position: a UUID, then a TransferDir, then a String,
        // then an Integer, since count is autoboxed.
        return new Object[]{ id, dir, item, count };
    }
}
