/*
 * Ties each harvestable resource to the ItemType it yields and takes its stack limit from that
 * item.
 */
package com.alleto.shared.world;

import com.alleto.shared.item.ItemType;

public enum ResourceType {
    WOOD(ItemType.WOOD),
    STONE(ItemType.STONE),
    FOOD(ItemType.FOOD),
    VEGETABLE(ItemType.VEGETABLE);

    private final ItemType item;

    ResourceType(ItemType item) {
        this.item = item;
    }

    public ItemType item() {
        return item;
    }

    public int maxStack() {
        return item.maxStack();
    }
}
