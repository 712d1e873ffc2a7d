/*
 * Stores one square chunk as three parallel arrays indexed [localX][localY]: tile type, a harvest
 * flag and a crop growth stage. Setters tie crop stage to FARMLAND, and serialize writes a version
 * byte, the two coordinate ints, then three bytes per tile in x-major order. deserialize reads
 * that layout back, or a legacy layout that lacks the version byte and crop stage. Local
 * coordinates must lie in 0 to CHUNK_SIZE - 1; anything else throws
 * ArrayIndexOutOfBoundsException.
 */
package com.alleto.shared.world;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Runtime chunk storage. Serialized form uses a compact binary layout.
 */
public final class ChunkData {

    private final ChunkCoordinate coordinate;
    private final TileType[][] tiles;
    /** 1 byte per tile: 0 = no harvest, 1 = harvestable. */
    private final byte[][] harvestMask;
    /** Farming growth stage per tile. */
    private final byte[][] cropStage;

    /**
     * New chunks start all GRASS with no harvest flags and crop stage 0; both deserializers build
     * on this state.
     */
    public ChunkData(ChunkCoordinate coordinate) {
        this.coordinate = coordinate;
        int n = WorldConstants.CHUNK_SIZE;
        this.tiles = new TileType[n][n];
        this.harvestMask = new byte[n][n];
        this.cropStage = new byte[n][n];
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                tiles[x][y] = TileType.GRASS;
            }
        }
    }

    public ChunkCoordinate coordinate() {
        return coordinate;
    }

    public TileType getTile(int localX, int localY) {
        return tiles[localX][localY];
    }

    /**
     * Any tile other than FARMLAND drops its crop stage to 0, so turning a field into another tile
     * discards growth.
     */
    public void setTile(int localX, int localY, TileType type) {
        tiles[localX][localY] = type;
        if (type != TileType.FARMLAND) {
            cropStage[localX][localY] = 0;
        }
    }

    public boolean canHarvest(int localX, int localY) {
        return harvestMask[localX][localY] > 0;
    }

    public void setHarvestable(int localX, int localY, boolean harvestable) {
        harvestMask[localX][localY] = (byte) (harvestable ? 1 : 0);
    }

    public void clearHarvest(int localX, int localY) {
        harvestMask[localX][localY] = 0;
    }

    /**
     * The mask reads the stored byte unsigned, so stage 200, kept as -56, comes back as 200;
     * setCropStage keeps only the low 8 bits, so 256 stores 0.
     */
    public int cropStage(int localX, int localY) {
        return cropStage[localX][localY] & 0xFF;
    }

    public void setCropStage(int localX, int localY, int stage) {
        cropStage[localX][localY] = (byte) stage;
    }

    public byte[] serialize() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeByte(WorldConstants.CHUNK_FORMAT_VERSION);
        data.writeInt(coordinate.x());
        data.writeInt(coordinate.y());
        int n = WorldConstants.CHUNK_SIZE;
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                // Tile types are stored by ordinal, so TileType constants must keep their order
                // for saved chunks to load unchanged.
                data.writeByte(tiles[x][y].ordinal());
                data.writeByte(harvestMask[x][y]);
                data.writeByte(cropStage[x][y]);
            }
        }
        return out.toByteArray();
    }

    public static ChunkData deserialize(byte[] bytes) throws IOException {
        // A first byte that differs from the current format version routes to the legacy reader;
        // an empty array skips this branch and fails with EOFException on the first read.
        if (bytes.length > 0 && (bytes[0] & 0xFF) != WorldConstants.CHUNK_FORMAT_VERSION) {
            return deserializeV1(bytes);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        int version = in.readUnsignedByte();
        ChunkCoordinate coord = new ChunkCoordinate(in.readInt(), in.readInt());
        ChunkData chunk = new ChunkData(coord);
        int n = WorldConstants.CHUNK_SIZE;
        TileType[] values = TileType.values();
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                chunk.tiles[x][y] = values[in.readUnsignedByte()];
                chunk.harvestMask[x][y] = in.readByte();
                // Crop stage bytes exist only from format version 2 on; without them each stage
                // stays 0.
                if (version >= 2) {
                    chunk.cropStage[x][y] = in.readByte();
                }
            }
        }
        return chunk;
    }

    /** Load pre-v2 chunks (no version byte). */
    private static ChunkData deserializeV1(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
        ChunkCoordinate coord = new ChunkCoordinate(in.readInt(), in.readInt());
        ChunkData chunk = new ChunkData(coord);
        int n = WorldConstants.CHUNK_SIZE;
        TileType[] values = TileType.values();
        for (int x = 0; x < n; x++) {
            for (int y = 0; y < n; y++) {
                int ord = in.readUnsignedByte();
                // Unknown ordinals in legacy data fall back to GRASS instead of failing.
                chunk.tiles[x][y] = ord < values.length ? values[ord] : TileType.GRASS;
                chunk.harvestMask[x][y] = in.readByte();
            }
        }
        return chunk;
    }
}
