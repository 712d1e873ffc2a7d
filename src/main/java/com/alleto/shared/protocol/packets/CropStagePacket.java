/*
 * Sends a crop growth stage for one world tile as a nine-byte payload: two big-endian ints for the
 * tile coordinates and a single byte for the stage.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class CropStagePacket {

    public static byte[] encode(int worldTileX, int worldTileY, int stage) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(worldTileX);
        data.writeInt(worldTileY);
        // Only the low eight bits of stage are written, and decode reads them unsigned, so stages
        // round-trip only within 0..255; a stage of 300 would arrive as 44.
        data.writeByte(stage);
        return out.toByteArray();
    }

    /** @return {worldTileX, worldTileY, stage} */
    public static int[] decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new int[]{in.readInt(), in.readInt(), in.readUnsignedByte()};
    }

    private CropStagePacket() {}
}
