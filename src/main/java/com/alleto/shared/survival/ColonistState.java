/*
 * Holds a colonist's identity, mutable position and hunger, keeps hunger within 0 to MAX on every
 * write, and derives a hunger level from balance thresholds on each read.
 */
package com.alleto.shared.survival;

import com.alleto.shared.config.BalanceConfig;

import java.util.UUID;

/** Colonist identity, position and hunger. */
public final class ColonistState {

    public static final float MAX = 100f;

    public enum HungerLevel {
        WELL_FED("Rassasié"),
        HUNGRY("Affamé"),
        STARVING("En famine");

        private final String labelFr;

        HungerLevel(String labelFr) {
            this.labelFr = labelFr;
        }

        public String labelFr() {
            return labelFr;
        }

        /**
         * The starving threshold is checked first, so a value at or below both thresholds reports
         * STARVING; only values above the hungry threshold are WELL_FED.
         */
        public static HungerLevel fromHunger(float hunger) {
            if (hunger <= BalanceConfig.COLONIST_STARVING_THRESHOLD) {
                return STARVING;
            }
            if (hunger <= BalanceConfig.COLONIST_HUNGRY_THRESHOLD) {
                return HUNGRY;
            }
            return WELL_FED;
        }
    }

    private final UUID id;
    private final String name;
    private double x;
    private double y;
    private float hunger;

    public ColonistState(UUID id, String name, double x, double y, float hunger) {
        this.id = id;
        this.name = name;
        this.x = x;
        this.y = y;
        // The constructor clamps too, so 150 is stored as 100 and -5 as 0.
        this.hunger = clamp(hunger);
    }

    public UUID id() {
        return id;
    }

    public String name() {
        return name;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    public float hunger() {
        return hunger;
    }

    public HungerLevel hungerLevel() {
        return HungerLevel.fromHunger(hunger);
    }

    public void setPosition(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setHunger(float hunger) {
        this.hunger = clamp(hunger);
    }

    /**
     * Adding past MAX saturates: at 90 hunger, restoring 25 gives 100; a negative amount lowers
     * hunger, stopping at 0.
     */
    public void restoreHunger(float amount) {
        setHunger(this.hunger + amount);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(MAX, v));
    }
}
