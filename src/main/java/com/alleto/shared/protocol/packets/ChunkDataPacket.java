/*
 * Writes a chunk's coordinates and raw tile bytes as big-endian ints through DataOutputStream. The
 * payload is read back in two independent passes: decodeCoords reads only the first eight bytes,
 * and decodeData skips them and returns the length-prefixed tile data.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Serveur → client : données d'un chunk.
 * Encoding : [chunkX: int][chunkY: int][length: int][tileData: bytes]
 */
public final class ChunkDataPacket {

    public static byte[] encode(int chunkX, int chunkY, byte[] tileData) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(chunkX);
        data.writeInt(chunkY);
        // This length prefix is what decodeData reads to know how many tile bytes follow.
        data.writeInt(tileData.length);
        data.write(tileData);
        return out.toByteArray();
    }

    /** Retourne [chunkX, chunkY] depuis les 8 premiers octets. */
    public static int[] decodeCoords(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new int[]{ in.readInt(), in.readInt() };
    }

    /** Retourne les tileData depuis l'offset 12. */
    public static byte[] decodeData(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // Reading and discarding both coordinates leaves the stream at offset 8, where the length
        // field starts.
        in.readInt(); in.readInt(); // skip coords
        int len = in.readInt();
        // readNBytes returns fewer bytes, without an exception, when the payload ends before len
        // bytes.
        return in.readNBytes(len);
    }
}
