/*
 * Keeps a static, ordered table of recipes keyed by id, seeded at class load, and applies a recipe
 * to an inventory all-or-nothing: inputs are checked first, then consumed and the output added on
 * a copy, and the copy's slots are written back only on success.
 */
package com.alleto.shared.crafting;

import com.alleto.shared.inventory.InventorySnapshot;
import com.alleto.shared.item.ItemType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class CraftingRegistry {

    public record Recipe(String id, Map<ItemType, Integer> inputs, ItemType output, int outputCount) {}

    /**
     * Insertion order is kept, so all() lists recipes in the order they were registered.
     */
    private static final Map<String, Recipe> RECIPES = new LinkedHashMap<>();

    static {
        register("stick", Map.of(ItemType.WOOD, 2), ItemType.STICK, 3);
        register("stone_axe", Map.of(ItemType.STICK, 2, ItemType.STONE, 2), ItemType.STONE_AXE, 1);
        register("stone_pickaxe", Map.of(ItemType.STICK, 2, ItemType.STONE, 2), ItemType.STONE_PICKAXE, 1);
        register("primitive_spear", Map.of(ItemType.STICK, 1, ItemType.STONE, 1, ItemType.WOOD, 1), ItemType.PRIMITIVE_SPEAR, 1);
        register("cook_meat", Map.of(ItemType.RAW_MEAT, 1), ItemType.COOKED_MEAT, 1);
    }

    private CraftingRegistry() {}

    public static void register(String id, Map<ItemType, Integer> inputs, ItemType output, int outputCount) {
        // Registering an existing id again replaces its recipe in place; Map.copyOf makes the
        // inputs immutable and rejects null keys or values.
        RECIPES.put(id, new Recipe(id, Map.copyOf(inputs), output, outputCount));
    }

    public static List<Recipe> all() {
        return List.copyOf(RECIPES.values());
    }

    public static Optional<Recipe> byId(String id) {
        return Optional.ofNullable(RECIPES.get(id));
    }

    public static boolean craft(InventorySnapshot inv, String recipeId) {
        Recipe recipe = RECIPES.get(recipeId);
        if (recipe == null) return false;
        for (var entry : recipe.inputs().entrySet()) {
            if (!inv.has(entry.getKey(), entry.getValue())) return false;
        }
        // Working on a JSON round-trip copy leaves inv untouched if the output does not fit; for
        // example, "stick" takes 2 WOOD and adds 3 STICK.
        InventorySnapshot copy = InventorySnapshot.fromJson(inv.toJson());
        for (var entry : recipe.inputs().entrySet()) {
            copy.remove(entry.getKey(), entry.getValue());
        }
        if (!copy.addItem(recipe.output(), recipe.outputCount())) return false;
        for (int i = 0; i < inv.slots().length; i++) {
            inv.slots()[i] = copy.slots()[i];
        }
        return true;
    }
}
