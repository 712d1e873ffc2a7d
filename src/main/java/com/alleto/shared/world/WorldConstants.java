package com.alleto.shared.world;

/**
 * World layout and generation constants.
 */
public final class WorldConstants {

    /** Tiles per chunk edge. */
    public static final int CHUNK_SIZE = 32;
    public static final int TILE_SIZE_PX = 16;

    /** Default spawn position. */
    public static final double DEFAULT_SPAWN_X = 512.0;
    public static final double DEFAULT_SPAWN_Y = 512.0;

    public static final long ALPHA_SEED = 42_424_242L;

    /** Ticks per full day/night cycle. */
    public static final int TICKS_PER_CYCLE = 18_000;

    public static final int TICKS_PER_DAY = TICKS_PER_CYCLE;

    /** Proportion du cycle en jour (≈2/3) ; nuit le reste. */
    public static final float DAY_PHASE_RATIO = 2f / 3f;

    /** Ticks entre deux stades de croissance. */
    public static final int CROP_GROW_TICKS = 400;
    public static final int MAX_CROP_STAGE = 4;

    public static final int CHUNK_FORMAT_VERSION = 2;

    private WorldConstants() {
    }
}
