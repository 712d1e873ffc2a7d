/*
 * Checks food lookup in an inventory, the clamping and respawn of player stats, and where a
 * colonist's hunger level changes.
 */
package com.alleto.shared.survival;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alleto.shared.inventory.InventorySnapshot;
import com.alleto.shared.item.FoodNutrition;
import com.alleto.shared.item.ItemType;

import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class SurvivalTest {

    @Test
    void findEdiblePrefersTheSelectedSlotThenAnySlotElseNothing() {
        InventorySnapshot inv = new InventorySnapshot();
        inv.addItem(ItemType.WOOD, 3);
        // Wood is not edible, so the search finds nothing.
        assertEquals(Optional.empty(), FoodNutrition.findEdible(inv));

        // Raw meat lands in slot 1 and cooked meat in slot 2, while the selection stays on slot
        // 0's wood. The search falls through past the selection and gives raw meat rather than
        // cooked.
        inv.addItem(ItemType.RAW_MEAT, 1);
        inv.addItem(ItemType.COOKED_MEAT, 1);
        assertEquals(Optional.of(ItemType.RAW_MEAT), FoodNutrition.findEdible(inv));

        // Once slot 2 is selected, its cooked meat is chosen over the raw meat in slot 1.
        inv.setSelectedHotbar(2);
        assertEquals(Optional.of(ItemType.COOKED_MEAT), FoodNutrition.findEdible(inv));
    }

    @Test
    void playerStatsStayWithinBoundsAndRespawnWithFourFifthsHunger() {
        PlayerStats stats = new PlayerStats();
        // Out-of-range setters are clamped: health -5 becomes 0, energy 250 becomes 100 and days
        // -2 become 0.
        stats.setHealth(-5f);
        stats.setEnergy(250f);
        stats.setDaysSurvived(-2);
        stats.setDead(true);
        assertEquals(0f, stats.health());
        assertEquals(100f, stats.energy());
        assertEquals(0, stats.daysSurvived());

        // Respawn restores health to 100, sets hunger to 80, four fifths of 100, and clears the
        // dead flag.
        stats.resetForRespawn();
        assertEquals(100f, stats.health());
        assertEquals(80f, stats.hunger());
        assertEquals(false, stats.dead());
    }

    @Test
    void colonistHungerLevelsChangeAtFifteenAndForty() {
        // Hunger 15 is STARVING and 15 + 25 = 40 is HUNGRY, so each threshold value still belongs
        // to the lower level; 40.5 is WELL_FED. Adding 500 stops at MAX.
        ColonistState colonist = new ColonistState(UUID.randomUUID(), "Ada", 0, 0, 15f);
        assertEquals(ColonistState.HungerLevel.STARVING, colonist.hungerLevel());
        colonist.restoreHunger(25f);
        assertEquals(ColonistState.HungerLevel.HUNGRY, colonist.hungerLevel());
        colonist.restoreHunger(0.5f);
        assertEquals(ColonistState.HungerLevel.WELL_FED, colonist.hungerLevel());
        colonist.restoreHunger(500f);
        assertEquals(ColonistState.MAX, colonist.hunger());
    }
}
