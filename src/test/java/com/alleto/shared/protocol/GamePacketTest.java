/*
 * Checks that an encoded frame decodes back to its type and payload. It also checks that decode
 * throws IllegalArgumentException for frames that are too short, cut off, or of an unknown type.
 */
package com.alleto.shared.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GamePacketTest {

    @Test
    void frameReadsBackItsTypeAndPayload() {
        // A 300-byte payload of one repeated value checks that a longer body comes back byte for
        // byte.
        byte[] payload = new byte[300];
        Arrays.fill(payload, (byte) 7);

        GamePacket back = GamePacket.decode(new GamePacket(PacketType.CHAT_MESSAGE, payload).encode());

        assertEquals(PacketType.CHAT_MESSAGE, back.type());
        assertArrayEquals(payload, back.payload());
        // A null payload still encodes; only the type is compared after decoding.
        assertEquals(PacketType.KEEP_ALIVE, GamePacket.decode(new GamePacket(PacketType.KEEP_ALIVE, null).encode()).type());
    }

    @Test
    void shortIncompleteAndUnknownFramesAreRefused() {
        byte[] frame = new GamePacket(PacketType.LOGIN, new byte[] {1, 2, 3}).encode();

        assertThrows(IllegalArgumentException.class, () -> GamePacket.decode(new byte[4]));
        // Dropping the last byte of a valid LOGIN frame must be refused as incomplete.
        assertThrows(IllegalArgumentException.class, () -> GamePacket.decode(Arrays.copyOf(frame, frame.length - 1)));
        // Five bytes with a leading 0xFF and zeros after it are refused for the unknown type.
        assertThrows(IllegalArgumentException.class, () -> GamePacket.decode(new byte[] {(byte) 0xFF, 0, 0, 0, 0}));
    }
}
