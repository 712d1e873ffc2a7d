/*
 * Checks the phase label and darkness at points through one cycle, and that night begins exactly
 * at the day ratio.
 */
package com.alleto.shared.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DayNightCycleTest {

    @Test
    void labelsAndDarknessFollowDawnDayDuskAndNight() {
        assertEquals("Aube", DayNightCycle.phaseLabel(0f));
        // Time 0 gives the same darkness, 0.72, as full night at 0.9.
        assertEquals(0.72f, DayNightCycle.darkness(0f), 1e-6);
        assertEquals("Jour", DayNightCycle.phaseLabel(0.3f));
        assertEquals(0.06f, DayNightCycle.darkness(0.3f), 1e-6);
        // About 0.39 lies halfway between the daytime 0.06 and the night 0.72, so this point sits
        // partway into the darkening just before the day ratio; the tolerance is 0.01.
        float dusk = DayNightCycle.DAY_RATIO - 0.0165f;
        assertEquals("Crépuscule", DayNightCycle.phaseLabel(dusk));
        assertEquals(0.39f, DayNightCycle.darkness(dusk), 0.01);
        assertEquals("Nuit", DayNightCycle.phaseLabel(0.9f));
        assertEquals(0.72f, DayNightCycle.darkness(0.9f), 1e-6);
    }

    @Test
    void nightStartsAtTheDayRatio() {
        // The day ratio itself is already night, while the float just below it, from
        // Math.nextDown, is not.
        assertTrue(DayNightCycle.isNight(DayNightCycle.DAY_RATIO));
        assertFalse(DayNightCycle.isNight(Math.nextDown(DayNightCycle.DAY_RATIO)));
    }
}
