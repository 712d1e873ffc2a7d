/*
 * Defines tile kinds with the biome they belong to and whether they can be walked on, plus rules
 * for tilling, planting and breaking.
 */
package com.alleto.shared.world;

public enum TileType {
    /**
     * ChunkData saves these by ordinal, so new constants belong at the end.
     */
    GRASS(BiomeType.PLAIN, true),
    FOREST_FLOOR(BiomeType.FOREST, true),
    MOUNTAIN_ROCK(BiomeType.MOUNTAIN, true),
    WATER(BiomeType.WATER, false),
    SAND(BiomeType.PLAIN, true),
    FARMLAND(BiomeType.PLAIN, true),
    /** Terrain modifié, encore labourable. */
    DIRT(BiomeType.PLAIN, true);

    private final BiomeType biome;
    private final boolean walkable;

    TileType(BiomeType biome, boolean walkable) {
        this.biome = biome;
        this.walkable = walkable;
    }

    public BiomeType biome() {
        return biome;
    }

    public boolean walkable() {
        return walkable;
    }

    public boolean canTill() {
        // Tilling applies to GRASS, FOREST_FLOOR and DIRT; only FARMLAND accepts planting, and
        // ChunkData.setTile resets crop stage once a tile stops being FARMLAND.
        return this == GRASS || this == FOREST_FLOOR || this == DIRT;
    }

    public boolean canPlant() {
        return this == FARMLAND;
    }

    public boolean canBreak() {
        return this != WATER;
    }

    public boolean isModifiedTerrain() {
        return this == FARMLAND || this == DIRT;
    }
}
