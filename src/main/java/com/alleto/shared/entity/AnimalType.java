/*
 * A fixed table of per-species settings. Each constant passes, in constructor order: speed, flee
 * radius, an RGB colour int, render size in pixels, whether it flees from players, meat yield and
 * egg yield. Plain accessors read these values back, and one derived check is built from the two
 * yields.
 */
package com.alleto.shared.entity;

public enum AnimalType {
    RABBIT(6.0, 100.0, 0xC4A882, 8, true, 1, 0),
    CHICKEN(5.0, 40.0, 0xF4E4BC, 9, false, 1, 1),
    SHEEP(4.0, 35.0, 0xE8E8E8, 11, false, 2, 0),
    BIRD(10.0, 140.0, 0x5B8CFF, 6, true, 0, 0),
    DEER(8.0, 120.0, 0x8B5A2B, 13, true, 3, 0);

    private final double speed;
    private final double fleeRadius;
    private final int colorRgb;
    private final int renderSizePx;
    private final boolean fleesFromPlayers;
    private final int meatYield;
    private final int eggYield;

    AnimalType(double speed, double fleeRadius, int colorRgb, int renderSizePx,
               boolean fleesFromPlayers, int meatYield, int eggYield) {
        this.speed = speed;
        this.fleeRadius = fleeRadius;
        this.colorRgb = colorRgb;
        this.renderSizePx = renderSizePx;
        this.fleesFromPlayers = fleesFromPlayers;
        this.meatYield = meatYield;
        this.eggYield = eggYield;
    }

    public double speed() { return speed; }
    public double fleeRadius() { return fleeRadius; }
    public int colorRgb() { return colorRgb; }
    public int renderSizePx() { return renderSizePx; }
    public boolean fleesFromPlayers() { return fleesFromPlayers; }
    public int meatYield() { return meatYield; }
    public int eggYield() { return eggYield; }
    /**
     * A species is huntable when either yield is positive. BIRD (0 meat, 0 eggs) is the only
     * constant that fails this. CHICKEN passes on both yields, and the rest pass on meat alone.
     */
    public boolean huntable() { return meatYield > 0 || eggYield > 0; }
}
