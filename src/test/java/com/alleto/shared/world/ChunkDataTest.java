/*
 * Checks chunk serialization, including reading an older layout without version byte or crop
 * stages. It also covers the rule that a crop stage only lives on farmland, and the mapping
 * between chunk coordinates, string keys and world tiles.
 */
package com.alleto.shared.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.jupiter.api.Test;

class ChunkDataTest {

    @Test
    void tilesHarvestMarksAndCropStagesSurviveSerialization() throws Exception {
        ChunkData chunk = new ChunkData(new ChunkCoordinate(-4, 9));
        chunk.setTile(3, 5, TileType.FARMLAND);
        chunk.setCropStage(3, 5, 3);
        // Index 31 is the last valid column and row, as the floor arithmetic at the end implies 32
        // tiles per side.
        chunk.setTile(31, 0, TileType.WATER);
        chunk.setHarvestable(0, 31, true);

        ChunkData back = ChunkData.deserialize(chunk.serialize());

        assertEquals(new ChunkCoordinate(-4, 9), back.coordinate());
        assertEquals(TileType.FARMLAND, back.getTile(3, 5));
        assertEquals(3, back.cropStage(3, 5));
        assertEquals(TileType.WATER, back.getTile(31, 0));
        assertTrue(back.canHarvest(0, 31));
        // The farmland tile was never marked harvestable, and untouched tiles read back as GRASS.
        assertFalse(back.canHarvest(3, 5));
        assertEquals(TileType.GRASS, back.getTile(10, 10));
    }

    @Test
    void formatOneChunkWithoutVersionByteOrCropStagesIsRead() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Old layout: two ints for the chunk x and y, then for each tile one byte for its type and
        // one byte for its harvest flag.
        out.writeInt(-1);
        out.writeInt(6);
        for (int i = 0; i < WorldConstants.CHUNK_SIZE * WorldConstants.CHUNK_SIZE; i++) {
            // Tile index 1 is read as (0, 1) and index 2 as (0, 2), so y runs fastest within the
            // flat list. The value 99 matches no tile type and reads back as GRASS.
            out.writeByte(i == 1 ? TileType.SAND.ordinal() : i == 2 ? 99 : TileType.MOUNTAIN_ROCK.ordinal());
            out.writeByte(i == 0 ? 1 : 0);
        }

        ChunkData chunk = ChunkData.deserialize(bytes.toByteArray());

        assertEquals(new ChunkCoordinate(-1, 6), chunk.coordinate());
        assertEquals(TileType.MOUNTAIN_ROCK, chunk.getTile(0, 0));
        assertTrue(chunk.canHarvest(0, 0));
        assertEquals(TileType.SAND, chunk.getTile(0, 1));
        assertEquals(TileType.GRASS, chunk.getTile(0, 2));
        // The old layout has no crop stages, so every tile reads stage 0.
        assertEquals(0, chunk.cropStage(0, 1));
    }

    @Test
    void settingAnyTileButFarmlandClearsTheCropStage() {
        ChunkData chunk = new ChunkData(new ChunkCoordinate(0, 0));
        chunk.setTile(1, 1, TileType.FARMLAND);
        chunk.setCropStage(1, 1, 2);
        // Setting farmland again on farmland keeps stage 2; any other type, such as dirt, clears
        // it to 0.
        chunk.setTile(1, 1, TileType.FARMLAND);
        assertEquals(2, chunk.cropStage(1, 1));

        chunk.setTile(1, 1, TileType.DIRT);
        assertEquals(0, chunk.cropStage(1, 1));
    }

    @Test
    void coordinateKeysRoundTripAndWorldTilesFloorToTheirChunk() {
        ChunkCoordinate coord = new ChunkCoordinate(-7, -123_456);
        // A key round-trips even with a large negative coordinate.
        assertEquals(coord, ChunkCoordinate.fromKey(coord.toKey()));
        // World tiles floor-divide by 32. Tile -1 is in chunk -1 and tile 31 in chunk 0, while -33
        // floors to -2 and 32 is in chunk 1.
        assertEquals(new ChunkCoordinate(-1, 0), ChunkCoordinate.fromWorldTile(-1, 31));
        assertEquals(new ChunkCoordinate(-2, 1), ChunkCoordinate.fromWorldTile(-33, 32));
    }
}
