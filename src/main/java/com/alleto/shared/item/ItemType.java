/*
 * Catalog of item kinds, where each constant fixes a display label, a stack cap, a tool flag, a
 * durability and a harvest-speed multiplier when it is declared, and the accessors only return
 * those values. Every non-tool constant uses durability 0 and speed 1.0.
 */
package com.alleto.shared.item;

public enum ItemType {

    // Ressources brutes
    WOOD("Bois", 64, false, 0, 1.0),
    STONE("Pierre", 64, false, 0, 1.0),
    FOOD("Nourriture", 32, false, 0, 1.0),

    // Nourriture
    RAW_MEAT("Viande crue", 32, false, 0, 1.0),
    COOKED_MEAT("Viande cuite", 32, false, 0, 1.0),
    VEGETABLE("Légumes", 32, false, 0, 1.0),
    EGG("Œuf", 16, false, 0, 1.0),

    // Matériaux de craft
    STICK("Bâton", 64, false, 0, 1.0),
    SEEDS("Graines", 32, false, 0, 1.0),

    // Outils — ne stackent pas (maxStack = 1)
    STONE_AXE("Hache en pierre", 1, true, 90, 2.0),
    STONE_PICKAXE("Pioche en pierre", 1, true, 110, 2.5),
    PRIMITIVE_SPEAR("Lance primitive", 1, true, 50, 1.5);

    private final String displayName;
    private final int maxStack;
    private final boolean tool;
    /**
     * This stays 0 for every constant whose tool flag is false.
     */
    private final int maxDurability;
    private final double harvestSpeed;

    ItemType(String displayName, int maxStack, boolean tool, int maxDurability, double harvestSpeed) {
        this.displayName = displayName;
        this.maxStack = maxStack;
        this.tool = tool;
        this.maxDurability = maxDurability;
        this.harvestSpeed = harvestSpeed;
    }

    public String displayName() { return displayName; }
    public int maxStack() { return maxStack; }
    public boolean isTool() { return tool; }
    public int maxDurability() { return maxDurability; }

    /** Multiplicateur de vitesse de récolte : 1.0 = main nue. */
    public double harvestSpeed() { return harvestSpeed; }
}
