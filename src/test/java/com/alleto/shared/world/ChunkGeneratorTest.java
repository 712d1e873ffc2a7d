/*
 * Checks that generation is fully determined by the seed, and that a wide area yields every biome,
 * some water and some harvestable tiles, with no water tile harvestable.
 */
package com.alleto.shared.world;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ChunkGeneratorTest {

    @Test
    void sameSeedGivesSameChunkAndAnotherSeedAnother() throws Exception {
        ChunkCoordinate coord = new ChunkCoordinate(3, -2);
        // Serialized bytes are compared, so every tile, flag and crop stage must match for the
        // same seed and coordinate.
        byte[] first = new ChunkGenerator(WorldConstants.ALPHA_SEED).generate(coord).serialize();
        byte[] again = new ChunkGenerator(WorldConstants.ALPHA_SEED).generate(coord).serialize();
        byte[] other = new ChunkGenerator(7L).generate(coord).serialize();

        assertArrayEquals(first, again);
        // Seed 7 must give different bytes for the same chunk.
        assertFalse(Arrays.equals(first, other));
    }

    @Test
    void wideAreaHasAllFourBiomesAndHarvestableTilesNeverOnWater() {
        ChunkGenerator generator = new ChunkGenerator(WorldConstants.ALPHA_SEED);
        Set<BiomeType> biomes = EnumSet.noneOf(BiomeType.class);
        // Biomes are sampled every 16 tiles across a 2000 by 2000 tile square, 125 by 125 points,
        // and every BiomeType value must appear at least once.
        for (int x = -1000; x < 1000; x += 16) {
            for (int y = -1000; y < 1000; y += 16) {
                biomes.add(generator.biomeAt(x, y));
            }
        }
        assertEquals(EnumSet.allOf(BiomeType.class), biomes);

        int harvestable = 0;
        int waterTiles = 0;
        // Every third chunk from -12 to 9 on each axis gives 8 by 8 = 64 chunks, each scanned tile
        // by tile.
        for (int cx = -12; cx < 12; cx += 3) {
            for (int cy = -12; cy < 12; cy += 3) {
                ChunkData chunk = generator.generate(new ChunkCoordinate(cx, cy));
                for (int x = 0; x < WorldConstants.CHUNK_SIZE; x++) {
                    for (int y = 0; y < WorldConstants.CHUNK_SIZE; y++) {
                        if (chunk.getTile(x, y) == TileType.WATER) {
                            waterTiles++;
                            // Water must never be harvestable. The counts after the loop make sure
                            // both water and harvestable tiles were actually met, so the loop did
                            // not pass on empty ground.
                            assertFalse(chunk.canHarvest(x, y));
                        } else if (chunk.canHarvest(x, y)) {
                            harvestable++;
                        }
                    }
                }
            }
        }
        assertTrue(harvestable > 0);
        assertNotEquals(0, waterTiles);
    }
}
