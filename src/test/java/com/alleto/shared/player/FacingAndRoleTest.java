/*
 * Checks how a movement vector or a yaw angle maps to one of the facings, and how role strings
 * parse and compare by rank.
 */
package com.alleto.shared.player;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.shared.security.PlayerRole;

import org.junit.jupiter.api.Test;

class FacingAndRoleTest {

    @Test
    void movementGivesFacingHorizontalFirstOnDiagonals() {
        // No movement gives null, and negative y means UP. Any non-zero x decides the facing even
        // when y is larger, so (-1, 3) gives LEFT and (0.1, -5) gives RIGHT.
        assertNull(PlayerFacing.fromMovement(0, 0));
        assertEquals(PlayerFacing.UP, PlayerFacing.fromMovement(0, -2));
        assertEquals(PlayerFacing.DOWN, PlayerFacing.fromMovement(0, 0.5));
        assertEquals(PlayerFacing.LEFT, PlayerFacing.fromMovement(-1, 3));
        assertEquals(PlayerFacing.RIGHT, PlayerFacing.fromMovement(0.1, -5));
    }

    @Test
    void yawGivesFacingAndBack() {
        for (PlayerFacing facing : PlayerFacing.values()) {
            // Every facing survives a trip through toYaw and back.
            assertEquals(facing, PlayerFacing.fromYaw(facing.toYaw()));
        }
        // -90 reads as UP. 44.9 is still RIGHT and 45 is already DOWN, so that boundary belongs to
        // DOWN. 720, two full turns, wraps back to RIGHT.
        assertEquals(PlayerFacing.UP, PlayerFacing.fromYaw(-90f));
        assertEquals(PlayerFacing.RIGHT, PlayerFacing.fromYaw(44.9f));
        assertEquals(PlayerFacing.DOWN, PlayerFacing.fromYaw(45f));
        assertEquals(PlayerFacing.RIGHT, PlayerFacing.fromYaw(720f));
    }

    @Test
    void rolesParseWithPlayerFallbackAndRank() {
        // null and an unknown name both fall back to PLAYER. atLeast counts an equal rank as
        // reaching it.
        assertEquals(PlayerRole.ADMIN, PlayerRole.fromString("admin"));
        assertEquals(PlayerRole.PLAYER, PlayerRole.fromString(null));
        assertEquals(PlayerRole.PLAYER, PlayerRole.fromString("roi"));
        assertTrue(PlayerRole.ADMIN.atLeast(PlayerRole.MODERATOR));
        assertTrue(PlayerRole.MODERATOR.atLeast(PlayerRole.MODERATOR));
        assertFalse(PlayerRole.PLAYER.atLeast(PlayerRole.MODERATOR));
    }
}
