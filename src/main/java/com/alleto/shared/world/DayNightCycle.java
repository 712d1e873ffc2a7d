/*
 * Maps a day phase to night state, a darkness level and a label, with daylight below DAY_RATIO and
 * a TRANSITION-wide dawn at its start and dusk at its end.
 */
package com.alleto.shared.world;

/** Day/night phase helpers. */
public final class DayNightCycle {

    /** Fraction of the cycle that is daylight. */
    public static final float DAY_RATIO = WorldConstants.DAY_PHASE_RATIO;

    private static final float TRANSITION = 0.033f;

    private DayNightCycle() {
    }

    public static boolean isNight(float phase) {
        return phase >= DAY_RATIO;
    }

    /** Ambient darkness overlay, from 0.06 by day to 0.72 at night. */
    public static float darkness(float phase) {
        float dawnEnd = TRANSITION;
        float duskStart = DAY_RATIO - TRANSITION;
        if (phase < dawnEnd) {
            // Dawn fades from 0.72 to 0.06: at phase 0.0165, halfway through, darkness is 0.39.
            return lerp(0.72f, 0.06f, phase / dawnEnd);
        }
        if (phase < duskStart) {
            return 0.06f;
        }
        if (phase < DAY_RATIO) {
            return lerp(0.06f, 0.72f, (phase - duskStart) / (DAY_RATIO - duskStart));
        }
        return 0.72f;
    }

    public static String phaseLabel(float phase) {
        if (phase < TRANSITION) {
            return "Aube";
        }
        if (phase < DAY_RATIO - TRANSITION) {
            return "Jour";
        }
        if (phase < DAY_RATIO) {
            return "Crépuscule";
        }
        return "Nuit";
    }

    private static float lerp(float from, float to, float t) {
        // t is clamped to 0..1, so the result never leaves the range between from and to.
        return from + (to - from) * Math.max(0f, Math.min(1f, t));
    }
}
