/*
 * Sends a single tile's new type, crop stage and harvestable flag as an 11-byte payload of two
 * ints and three bytes, and rebuilds a TileUpdate record from it.
 */
package com.alleto.shared.protocol.packets;

import com.alleto.shared.world.TileType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class TileUpdatePacket {

    public record TileUpdate(int worldTileX, int worldTileY, TileType tile, int cropStage, boolean harvestable) {}

    public static byte[] encode(int worldTileX, int worldTileY, TileType tile, int cropStage, boolean harvestable)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(worldTileX);
        data.writeInt(worldTileY);
        // The tile type travels as its ordinal in one byte, so both sides need TileType constants
        // in the same order, and ordinals above 255 do not fit.
        data.writeByte(tile.ordinal());
        // Only the low eight bits of cropStage are written; decode reads them unsigned, giving
        // 0..255.
        data.writeByte(cropStage);
        data.writeByte(harvestable ? 1 : 0);
        return out.toByteArray();
    }

    public static TileUpdate decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int wx = in.readInt();
        int wy = in.readInt();
        // An ordinal with no matching TileType constant throws ArrayIndexOutOfBoundsException here
        // instead of producing a default.
        TileType tile = TileType.values()[in.readUnsignedByte()];
        int cropStage = in.readUnsignedByte();
        // Any nonzero byte counts as harvestable, although encode only ever writes 0 or 1.
        boolean harvestable = in.readUnsignedByte() > 0;
        return new TileUpdate(wx, wy, tile, cropStage, harvestable);
    }

    private TileUpdatePacket() {}
}
