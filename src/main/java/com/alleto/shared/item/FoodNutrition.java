package com.alleto.shared.item;

import com.alleto.shared.config.BalanceConfig;
import com.alleto.shared.inventory.InventorySnapshot;

import java.util.Map;
import java.util.Optional;

/**
 * Provides nutrition values for edible items.
 */
public final class FoodNutrition {
    private FoodNutrition() {}

    private static final Map<ItemType, Float> VALUES = Map.of(
            ItemType.FOOD, BalanceConfig.FOOD_HUNGER_RESTORE,
            ItemType.RAW_MEAT, 18f,
            ItemType.COOKED_MEAT, 40f,
            ItemType.VEGETABLE, 24f,
            ItemType.EGG, 20f
    );

    public static boolean isEdible(ItemType type) {
        // Null is tested first because maps built by Map.of throw on a null key.
        return type != null && VALUES.containsKey(type);
    }

    public static float nutrition(ItemType type) {
        // Types outside the table give 0.
        return VALUES.getOrDefault(type, 0f);
    }

    /** Checks the selected item first, then every inventory slot, for any edible item. */
    public static Optional<ItemType> findEdible(InventorySnapshot inv) {
        // Check the currently selected slot first
        ItemType selected = inv.selectedItem().type();
        // The selected slot wins only if it holds items. An edible type with count zero falls
        // through to the slot scan.
        if (isEdible(selected) && inv.selectedItem().count() > 0) return Optional.of(selected);
        // Search all slots
        for (InventorySnapshot.ItemStack stack : inv.slots()) {
            if (!stack.isEmpty() && isEdible(stack.type())) return Optional.of(stack.type());
        }
        return Optional.empty();
    }
}
