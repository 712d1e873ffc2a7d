/*
 * Exercises the inventory model: its JSON form and the older bare slot list, stacking and tool
 * placement in addItem, and the refusal rules of remove and consumeSelected. It also covers
 * merge-or-swap in moveSlot and tool wear. The asserted numbers fix the stack limits at 64 for
 * wood and 16 for eggs, and the starting durability at 90 for a stone axe and 50 for a primitive
 * spear.
 */
package com.alleto.shared.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.shared.inventory.InventorySnapshot.ItemStack;
import com.alleto.shared.item.ItemType;

import org.junit.jupiter.api.Test;

class InventorySnapshotTest {

    @Test
    void jsonRoundTripKeepsSlotsCountsDurabilityAndSelectedHotbar() {
        InventorySnapshot inv = new InventorySnapshot();
        // 70 wood overflows the 64 limit, so 64 stay in slot 0 and 6 spill into slot 1; the axe
        // then lands in slot 2.
        inv.addItem(ItemType.WOOD, 70);
        inv.addItem(ItemType.STONE_AXE, 1);
        inv.setSelectedHotbar(2);
        // Wear hits the tool in the selected hotbar slot, taking the axe from 90 to 75. The
        // selection is then moved to 7 to show the chosen slot itself is saved.
        inv.useToolDurability(15);
        inv.setSelectedHotbar(7);

        InventorySnapshot back = InventorySnapshot.fromJson(inv.toJson());

        assertEquals(7, back.selectedHotbar());
        assertEquals(ItemStack.of(ItemType.WOOD, 64), back.slots()[0]);
        assertEquals(ItemStack.of(ItemType.WOOD, 6), back.slots()[1]);
        assertEquals(ItemStack.of(ItemType.STONE_AXE, 1, 75), back.slots()[2]);
        assertTrue(back.slots()[3].isEmpty());
    }

    @Test
    void legacyPlainListOfSlotsIsRead() {
        // The older form is a bare JSON array of "TYPE:count" or "TYPE:count:durability" strings,
        // with "" for an empty slot. It has no selected hotbar, which reads back as 0.
        InventorySnapshot inv = InventorySnapshot.fromJson("[\"STONE:12\",\"\",\"STONE_PICKAXE:1:40\"]");

        assertEquals(0, inv.selectedHotbar());
        assertEquals(ItemStack.of(ItemType.STONE, 12), inv.slots()[0]);
        assertTrue(inv.slots()[1].isEmpty());
        assertEquals(ItemStack.of(ItemType.STONE_PICKAXE, 1, 40), inv.slots()[2]);
    }

    @Test
    void addingStacksUpToMaxStackThenUsesFreeSlotsAndToolsNeverStack() {
        InventorySnapshot inv = new InventorySnapshot();
        assertTrue(inv.addItem(ItemType.EGG, 10));
        assertTrue(inv.addItem(ItemType.EGG, 10));
        // Two axes take two slots, each with a count of 1 at full durability 90.
        assertTrue(inv.addItem(ItemType.STONE_AXE, 2));

        assertEquals(16, inv.slots()[0].count());
        assertEquals(4, inv.slots()[1].count());
        assertEquals(ItemStack.of(ItemType.STONE_AXE, 1, 90), inv.slots()[2]);
        assertEquals(ItemStack.of(ItemType.STONE_AXE, 1, 90), inv.slots()[3]);

        // 272 eggs is 17 full stacks of 16, and addItem reports false for it.
        assertFalse(inv.addItem(ItemType.EGG, 16 * 17));
    }

    @Test
    void removeAndConsumeSelectedRefuseWhatIsNotThere() {
        InventorySnapshot inv = new InventorySnapshot();
        inv.addItem(ItemType.FOOD, 3);
        inv.addItem(ItemType.WOOD, 5);

        // Asking for 6 wood when only 5 exist fails and leaves the count at 5.
        assertFalse(inv.remove(ItemType.WOOD, 6));
        assertEquals(5, inv.count(ItemType.WOOD));
        // Hotbar 0 holds the food, so consuming wood through the selection fails even though wood
        // is present. Asking for 4 food from a stack of 3 fails too.
        assertFalse(inv.consumeSelected(ItemType.WOOD, 1));
        assertFalse(inv.consumeSelected(ItemType.FOOD, 4));

        assertTrue(inv.consumeSelected(ItemType.FOOD, 3));
        assertTrue(inv.slots()[0].isEmpty());
        assertTrue(inv.remove(ItemType.WOOD, 5));
        assertEquals(0, inv.count(ItemType.WOOD));
    }

    @Test
    void moveSlotMergesLikeStacksAndSwapsOthers() {
        InventorySnapshot inv = new InventorySnapshot();
        // Slots are set directly through the returned array, so moveSlot sees them without
        // addItem's stacking.
        inv.slots()[0] = ItemStack.of(ItemType.WOOD, 60);
        inv.slots()[1] = ItemStack.of(ItemType.WOOD, 10);
        inv.slots()[2] = ItemStack.of(ItemType.STONE, 3);

        // Moving 10 wood onto 60 fills the target to 64 and leaves the 6 that did not fit in the
        // source slot.
        assertTrue(inv.moveSlot(1, 0));
        assertEquals(ItemStack.of(ItemType.WOOD, 64), inv.slots()[0]);
        assertEquals(ItemStack.of(ItemType.WOOD, 6), inv.slots()[1]);

        // Stone onto wood are unlike kinds, so the two slots swap places.
        assertTrue(inv.moveSlot(2, 1));
        assertEquals(ItemStack.of(ItemType.STONE, 3), inv.slots()[1]);
        assertEquals(ItemStack.of(ItemType.WOOD, 6), inv.slots()[2]);

        // Slots 5 and 6 are both empty, so there is nothing to move and the call reports false.
        assertFalse(inv.moveSlot(5, 6));
    }

    @Test
    void toolWearEmptiesTheSlotAtZero() {
        InventorySnapshot inv = new InventorySnapshot();
        inv.addItem(ItemType.PRIMITIVE_SPEAR, 1);

        // The spear starts at 50, so 49 wear leaves 1 and the next point empties the slot. The
        // return value is 1.5 while the spear survives and 1.0 on the use that breaks it.
        assertEquals(1.5, inv.useToolDurability(49));
        assertEquals(1, inv.selectedTool().durability());
        assertEquals(1.0, inv.useToolDurability(1));
        assertTrue(inv.selectedTool().isEmpty());
    }
}
