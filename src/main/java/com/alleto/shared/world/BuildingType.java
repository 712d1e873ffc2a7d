/*
 * Lists placeable buildings, each with a display name, a footprint width and height, and an item
 * cost keyed by ItemType.
 */
package com.alleto.shared.world;

import com.alleto.shared.item.ItemType;

import java.util.Map;

public enum BuildingType {
    CAMPFIRE("Feu de camp", 1, 1, Map.of(
            ItemType.STICK, 2, ItemType.WOOD, 2)),
    CHEST("Coffre", 1, 1, Map.of(
            ItemType.WOOD, 5)),
    HUT("Cabane", 2, 2, Map.of(
            ItemType.WOOD, 10, ItemType.STONE, 6));

    private final String displayName;
    private final int width;
    private final int height;
    /**
     * Map.of builds an unmodifiable map and rejects duplicate keys when the enum initialises, so
     * cost() hands out the shared map without callers being able to change it.
     */
    private final Map<ItemType, Integer> cost;

    BuildingType(String displayName, int width, int height, Map<ItemType, Integer> cost) {
        this.displayName = displayName;
        this.width = width;
        this.height = height;
        this.cost = cost;
    }

    public String displayName() {
        return displayName;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public Map<ItemType, Integer> cost() {
        return cost;
    }
}
