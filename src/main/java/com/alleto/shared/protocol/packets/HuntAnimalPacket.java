/*
 * Request and result payloads for hunting an animal. The request is the animal's UUID as two
 * longs. The result carries a success flag, a length-prefixed message, an optional item name and
 * an amount, and decodeResult reads them back into a Result in the order encodeResult writes them.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class HuntAnimalPacket {
    public static byte[] encodeRequest(UUID animalId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(animalId.getMostSignificantBits());
        data.writeLong(animalId.getLeastSignificantBits());
        return out.toByteArray();
    }

    public static UUID decodeRequest(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new UUID(in.readLong(), in.readLong());
    }

    public static byte[] encodeResult(boolean success, String message, String itemName, int amount) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(success);
        // message is dereferenced here, so it must be non-null, unlike itemName.
        byte[] msg = message.getBytes(StandardCharsets.UTF_8);
        data.writeInt(msg.length);
        data.write(msg);
        // A null itemName is written as zero length, and decodeResult turns any zero length back
        // into null, so an empty string also arrives as null.
        byte[] item = itemName != null ? itemName.getBytes(StandardCharsets.UTF_8) : new byte[0];
        data.writeInt(item.length);
        data.write(item);
        // The amount is written every time, even on failure or when no item is present, so the
        // payload layout never varies.
        data.writeInt(amount);
        return out.toByteArray();
    }

    public record Result(boolean success, String message, String itemName, int amount) {}

    public static Result decodeResult(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        boolean success = in.readBoolean();
        String message = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        int itemLen = in.readInt();
        // Zero length reads no bytes and gives null, which still leaves the stream positioned
        // correctly for the amount.
        String item = itemLen > 0 ? new String(in.readNBytes(itemLen), StandardCharsets.UTF_8) : null;
        int amount = in.readInt();
        return new Result(success, message, item, amount);
    }
}
