/*
 * Builds chunks from a seed: three noise fields are created only from that seed, and generate
 * reads nothing else but the coordinate. For each tile, elevation and moisture noise pick a biome,
 * tileForBiome maps it to a tile type, and a third field decides whether the tile is harvestable.
 */
package com.alleto.shared.world;

/**
 * Deterministic terrain generation from world seed.
 */
public final class ChunkGenerator {

    private final OpenSimplexNoise biomeNoise;
    private final OpenSimplexNoise detailNoise;
    private final OpenSimplexNoise harvestNoise;

    public ChunkGenerator(long seed) {
        this.biomeNoise = new OpenSimplexNoise(seed);
        // XOR with distinct constants gives each noise field its own seed, so elevation, moisture
        // and harvest patterns do not line up.
        this.detailNoise = new OpenSimplexNoise(seed ^ 0x5DEECE66DL);
        this.harvestNoise = new OpenSimplexNoise(seed ^ 0xC0FFEE42L);
    }

    public ChunkData generate(ChunkCoordinate coord) {
        ChunkData chunk = new ChunkData(coord);
        int size = WorldConstants.CHUNK_SIZE;
        for (int lx = 0; lx < size; lx++) {
            for (int ly = 0; ly < size; ly++) {
                // World position is chunk index times size plus local offset, so neighbouring
                // chunks sample continuous noise.
                int worldX = coord.x() * size + lx;
                int worldY = coord.y() * size + ly;
                BiomeType biome = biomeAt(worldX, worldY);
                TileType tile = tileForBiome(biome);
                chunk.setTile(lx, ly, tile);
                if (biome.harvestResource() != null) {
                    // A higher harvest chance lowers the bar: FOREST 0.35 gives 0.375, PLAIN 0.25
                    // gives 0.425, MOUNTAIN 0.40 gives 0.35.
                    double threshold = 0.55 - (biome.harvestChance() * 0.5);
                    if (harvestNoise.noise2(worldX * 0.08, worldY * 0.08) > threshold) {
                        chunk.setHarvestable(lx, ly, true);
                    }
                }
            }
        }
        return chunk;
    }

    public BiomeType biomeAt(int worldX, int worldY) {
        double elevation = biomeNoise.noise2(worldX * 0.004, worldY * 0.004);
        double moisture = detailNoise.noise2(worldX * 0.006 + 100.0, worldY * 0.006 - 50.0);
        // Elevation is tested first, so low ground is water and high ground is mountain whatever
        // the moisture; only the middle band splits into forest or plain.
        if (elevation < -0.25) {
            return BiomeType.WATER;
        }
        if (elevation > 0.35) {
            return BiomeType.MOUNTAIN;
        }
        if (moisture > 0.15) {
            return BiomeType.FOREST;
        }
        return BiomeType.PLAIN;
    }

    private static TileType tileForBiome(BiomeType biome) {
        return switch (biome) {
            case FOREST -> TileType.FOREST_FLOOR;
            case MOUNTAIN -> TileType.MOUNTAIN_ROCK;
            case WATER -> TileType.WATER;
            case PLAIN -> TileType.GRASS;
        };
    }
}
