/*
 * Holds one player's health, hunger and energy, each kept within 0 to MAX by its setter, plus a
 * day counter and a dead flag that nothing here derives from the other values.
 */
package com.alleto.shared.survival;

public final class PlayerStats {

    public static final float MAX = 100f;

    private float health = MAX;
    private float hunger = MAX;
    private float energy = MAX;
    private int daysSurvived;
    private boolean dead;

    public float health() {
        return health;
    }

    public float hunger() {
        return hunger;
    }

    public float energy() {
        return energy;
    }

    public int daysSurvived() {
        return daysSurvived;
    }

    public boolean dead() {
        return dead;
    }

    /**
     * Out-of-range input is clamped, not rejected: 130 stores 100 and -5 stores 0; health 0 leaves
     * dead unchanged.
     */
    public void setHealth(float v) {
        health = clamp(v);
    }

    public void setHunger(float v) {
        hunger = clamp(v);
    }

    public void setEnergy(float v) {
        energy = clamp(v);
    }

    public void setDaysSurvived(int days) {
        daysSurvived = Math.max(0, days);
    }

    public void setDead(boolean dead) {
        this.dead = dead;
    }

    /**
     * Respawn refills health and energy, sets hunger to 80 and keeps daysSurvived.
     */
    public void resetForRespawn() {
        health = MAX;
        hunger = MAX * 0.8f;
        energy = MAX;
        dead = false;
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(MAX, v));
    }
}
