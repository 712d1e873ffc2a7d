/*
 * Enumerates the terrain biomes, each with a packed 0xRRGGBB colour, the resource its tiles may
 * yield and a harvest chance that the chunk generator turns into a noise threshold.
 */
package com.alleto.shared.world;

public enum BiomeType {
    /** Forêt — bois. */
    FOREST(0x2D6A4F, ResourceType.WOOD, 0.35),
    /** Plaine — nourriture. */
    PLAIN(0x95D5B2, ResourceType.FOOD, 0.25),
    /** Montagne — pierre. */
    MOUNTAIN(0x6C757D, ResourceType.STONE, 0.40),
    /** Eau — non praticable, rien à récolter. */
    WATER(0x0077B6, null, 0.0);

    private final int colorRgb;
    private final ResourceType harvestResource;
    /**
     * WATER pairs a null resource with chance 0, so callers of harvestResource must handle null;
     * the generator skips harvest marking for it.
     */
    private final double harvestChance;

    BiomeType(int colorRgb, ResourceType harvestResource, double harvestChance) {
        this.colorRgb = colorRgb;
        this.harvestResource = harvestResource;
        this.harvestChance = harvestChance;
    }

    public int colorRgb() {
        return colorRgb;
    }

    public ResourceType harvestResource() {
        return harvestResource;
    }

    public double harvestChance() {
        return harvestChance;
    }

    public boolean walkable() {
        return this != WATER;
    }
}
