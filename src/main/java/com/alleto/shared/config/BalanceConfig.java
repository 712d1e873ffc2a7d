/*
 * Collects gameplay tuning numbers as public constants: survival stats, colonists, harvesting,
 * crafting, cooldowns, anti-exploit rates and interaction ranges.
 */
package com.alleto.shared.config;

/** Gameplay balance constants. */
public final class BalanceConfig {

    private BalanceConfig() {}

    /**
     * At 0.0033 per tick, one FOOD_HUNGER_RESTORE of 32 offsets roughly 9,700 ticks of hunger
     * drain.
     */
    public static final float HUNGER_DRAIN_PER_TICK = 0.0033f;
    public static final float ENERGY_DRAIN_MOVING = 0.012f;
    public static final float ENERGY_DRAIN_IDLE = 0.0025f;
    public static final float ENERGY_REGEN_IDLE = 0.014f;
    public static final float COLD_DAMAGE_PER_TICK = 0.006f;
    public static final float STARVE_DAMAGE_PER_TICK = 0.025f;

    public static final float FOOD_HUNGER_RESTORE = 32f;
    public static final float FOOD_HEALTH_RESTORE = 10f;

    public static final float COLONIST_HUNGER_DRAIN_PER_TICK = 0.0028f;
    /**
     * The starving threshold of 15 sits below the hungry threshold of 40, so any starving level is
     * also below the hungry one.
     */
    public static final float COLONIST_HUNGRY_THRESHOLD = 40f;
    public static final float COLONIST_STARVING_THRESHOLD = 15f;

    public static final int COLONIST_COUNT = 3;
    public static final double COLONIST_FEED_RANGE_PX = 96.0;
    /**
     * The chest feeding range of 160 px is larger than the direct feeding range of 96 px.
     */
    public static final double COLONIST_CHEST_FEED_RANGE_PX = 160.0;
    public static final double HUNT_RANGE_PX = 88.0;

    public static final long HUNT_COOLDOWN_MS = 600L;

    public static final long FEED_COLONIST_COOLDOWN_MS = 400L;

    public static final float COLD_THRESHOLD_C = 8f;

    public static final int WILD_HARVEST_BASE = 1;
    public static final int TOOL_HARVEST_BONUS = 2;
    public static final double SEED_DROP_CHANCE = 0.12;

    public static final int CROP_FOOD_YIELD = 3;
    public static final int CROP_GROW_TICKS = 400;
    public static final int MAX_CROP_STAGE = 4;

    public static final long HARVEST_COOLDOWN_MS = 180L;
    public static final long CRAFT_COOLDOWN_MS = 300L;
    public static final long BUILD_COOLDOWN_MS = 350L;
    public static final long TERRAIN_COOLDOWN_MS = 220L;

    /**
     * A harvest cooldown of 180 ms would by itself allow about 333 harvests per minute, well above
     * this cap of 120; likewise the 300 ms crafting cooldown allows 200 crafts per minute against
     * a cap of 40.
     */
    public static final int EXPLOIT_HARVEST_PER_MIN = 120;
    public static final int EXPLOIT_CRAFT_PER_MIN = 40;

    public static final double NEARBY_BROADCAST_RADIUS_PX = 640.0;
    public static final double TILE_INTERACTION_RANGE_PX = 80.0;

    public static final int SPAWN_PROTECT_RADIUS_TILES = 8;

    public static final long BREAK_TILE_COOLDOWN_MS = 200L;

    /** Maximum movement speed, in pixels per second. */
    public static final double MAX_MOVE_SPEED_PX_PER_SEC = 280.0;
}
