package com.alleto.shared.player;

/**
 * Cardinal facing directions for 4-way sprite rendering (top-down view).
 */
public enum PlayerFacing {
    UP,
    DOWN,
    LEFT,
    RIGHT;

    /**
     * Returns the faced direction for the given movement vector, or
     * {@code null} when the vector is zero. The horizontal axis takes
     * priority on diagonals.
     */
    public static PlayerFacing fromMovement(double dx, double dy) {
        if (dx == 0 && dy == 0) return null;
        int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        if (Math.abs(sx) >= Math.abs(sy)) {
            return sx > 0 ? RIGHT : LEFT;
        }
        return sy > 0 ? DOWN : UP;
    }

    /** Yaw in degrees for this direction. */
    public float toYaw() {
        return switch (this) {
            case UP -> 270f;
            case DOWN -> 90f;
            case LEFT -> 180f;
            case RIGHT -> 0f;
        };
    }

    /** Inverse of {@link #toYaw()}. */
    public static PlayerFacing fromYaw(float yaw) {
        float a = ((yaw % 360f) + 360f) % 360f;
        if (a >= 315 || a < 45)  return RIGHT;
        if (a < 135)             return DOWN;
        if (a < 225)             return LEFT;
        return UP;
    }
}
