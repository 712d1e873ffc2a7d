/*
 * Encodes an inventory action as one byte holding the enum ordinal plus two big-endian ints, nine
 * bytes in all; decode reverses this into an array of Action, Integer, Integer.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Déplacement/sélection de slots dans l'inventaire. */
public final class InventoryMovePacket {

    public enum Action {
        /** param1=slot source, param2=slot cible */
        MOVE,
        /** param1=hotbarIndex */
        SELECT_HOTBAR
    }

    private InventoryMovePacket() {}

    public static byte[] encode(Action action, int param1, int param2) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The ordinal ties the wire format to the declaration order of Action, so reordering
        // constants changes meaning.
        data.writeByte(action.ordinal());
        data.writeInt(param1);
        data.writeInt(param2);
        return out.toByteArray();
    }

    public static Object[] decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // A byte value other than 0 or 1 throws ArrayIndexOutOfBoundsException.
        Action action = Action.values()[in.readByte()];
        int param1 = in.readInt();
        int param2 = in.readInt();
        return new Object[]{action, param1, param2};
    }
}
