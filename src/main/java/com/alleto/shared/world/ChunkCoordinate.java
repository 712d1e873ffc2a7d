/*
 * Identifies a chunk by grid position and packs it into one long key.
 */
package com.alleto.shared.world;

public record ChunkCoordinate(int x, int y) {

    public long toKey() {
        // x fills the high 32 bits and y, masked to drop sign extension, the low 32: (1, -1)
        // becomes 0x00000001FFFFFFFF, which fromKey splits back to (1, -1).
        return ((long) x << 32) | (y & 0xFFFF_FFFFL);
    }

    public static ChunkCoordinate fromKey(long key) {
        return new ChunkCoordinate((int) (key >> 32), (int) key);
    }

    public static ChunkCoordinate fromWorldTile(int worldTileX, int worldTileY) {
        // floorDiv rounds down, so tile -1 lands in chunk -1 rather than 0.
        int cx = Math.floorDiv(worldTileX, WorldConstants.CHUNK_SIZE);
        int cy = Math.floorDiv(worldTileY, WorldConstants.CHUNK_SIZE);
        return new ChunkCoordinate(cx, cy);
    }
}
