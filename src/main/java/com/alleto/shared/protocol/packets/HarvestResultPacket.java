/*
 * Encodes the outcome of harvesting a world tile: a success flag, a message, the tile coordinates,
 * then an optional resource section guarded by its own presence flag. Each of the three decode
 * methods parses the payload from the start and skips every field ahead of the one it returns.
 * They therefore depend on encode's field order but can be called independently and in any order.
 */
package com.alleto.shared.protocol.packets;

import com.alleto.shared.world.ResourceType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HarvestResultPacket {

    public static byte[] encode(boolean success, String message, ResourceType resource, int amount,
            int worldTileX, int worldTileY) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeBoolean(success);
        writeUtf(data, message);
        data.writeInt(worldTileX);
        data.writeInt(worldTileY);
        // The resource and amount are written only when success is true and resource is non-null;
        // otherwise a single false flag ends the payload, so a failure never carries an amount.
        if (success && resource != null) {
            data.writeBoolean(true);
            // The enum constant's name is sent rather than its ordinal, and decodeResource maps it
            // back with valueOf, so renaming a constant breaks the round trip while reordering
            // constants does not.
            writeUtf(data, resource.name());
            data.writeInt(amount);
        } else {
            data.writeBoolean(false);
        }
        return out.toByteArray();
    }

    public static boolean decodeSuccess(byte[] payload) throws IOException {
        return new DataInputStream(new ByteArrayInputStream(payload)).readBoolean();
    }

    public static int[] decodeTileCoords(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readBoolean(); // success
        // The message has variable length, so it must be read through to reach the coordinates.
        readUtf(in); // message
        return new int[]{in.readInt(), in.readInt()};
    }

    public static ResourceType decodeResource(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        in.readBoolean(); // success
        readUtf(in); // message
        in.readInt(); // worldTileX
        in.readInt(); // worldTileY
        if (!in.readBoolean()) {
            return null;
        }
        return ResourceType.valueOf(readUtf(in));
    }

    /**
     * s is dereferenced, so the message passed to encode must be non-null.
     */
    private static void writeUtf(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static String readUtf(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
