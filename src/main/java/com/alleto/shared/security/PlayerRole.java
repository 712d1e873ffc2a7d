/*
 * Ranks player roles by declaration order and parses stored role names into them, defaulting to
 * the lowest role.
 */
package com.alleto.shared.security;

import java.util.Locale;

public enum PlayerRole {
    PLAYER,
    MODERATOR,
    ADMIN;

    /**
     * Rank comes from ordinal(), so reordering the constants changes every check; ADMIN passes
     * all.
     */
    public boolean atLeast(PlayerRole required) {
        return ordinal() >= required.ordinal();
    }

    public static PlayerRole fromString(String value) {
        if (value == null || value.isBlank()) {
            return PLAYER;
        }
        try {
            return PlayerRole.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return PLAYER;
        }
    }
}
