/*
 * Checks CraftingRegistry.craft on an InventorySnapshot. A successful craft removes the inputs and
 * adds the output. Each refusal, whether from missing inputs, an unknown recipe or no room for the
 * output, returns false and leaves the inventory's JSON unchanged.
 */
package com.alleto.shared.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.shared.inventory.InventorySnapshot;
import com.alleto.shared.inventory.InventorySnapshot.ItemStack;
import com.alleto.shared.item.ItemType;

import org.junit.jupiter.api.Test;

class CraftingRegistryTest {

    @Test
    void craftTakesTheInputsAndGivesTheOutput() {
        InventorySnapshot inv = new InventorySnapshot();
        inv.addItem(ItemType.WOOD, 5);

        assertTrue(CraftingRegistry.craft(inv, "stick"));

        // From 5 wood, one stick craft leaves 3 wood and 3 sticks, so the recipe costs 2 wood and
        // gives 3 sticks.
        assertEquals(3, inv.count(ItemType.WOOD));
        assertEquals(3, inv.count(ItemType.STICK));
    }

    @Test
    void missingInputsUnknownRecipeOrNoRoomLeaveTheInventoryUnchanged() {
        InventorySnapshot inv = new InventorySnapshot();
        inv.addItem(ItemType.STONE, 5);
        String before = inv.toJson();
        assertFalse(CraftingRegistry.craft(inv, "stone_axe"));
        assertFalse(CraftingRegistry.craft(inv, "diamond_sword"));
        assertEquals(before, inv.toJson());

        InventorySnapshot full = new InventorySnapshot();
        // Every slot holds 64 items. Taking 2 wood would leave 62 in slot 0, freeing no slot, so
        // the 3 sticks are expected to have no room.
        full.slots()[0] = ItemStack.of(ItemType.WOOD, 64);
        for (int i = 1; i < InventorySnapshot.SIZE; i++) {
            full.slots()[i] = ItemStack.of(ItemType.STICK, 64);
        }
        String fullBefore = full.toJson();
        assertFalse(CraftingRegistry.craft(full, "stick"));
        assertEquals(fullBefore, full.toJson());
    }
}
