/*
 * Packs a connection state and an optional text message into a payload. decodeState and
 * decodeMessage each parse the same payload from its start, so either can be called alone or both
 * in any order.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ConnectionStatePacket {

    public enum State {
        CONNECTED,
        RECONNECTING,
        DISCONNECTED
    }

    public static byte[] encode(State state, String message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The state travels as its enum ordinal in one byte, so reordering the State constants
        // changes what each wire value means.
        data.writeByte(state.ordinal());
        // A null message is sent as zero length and later decodes as an empty string, not null.
        byte[] msg = message != null ? message.getBytes(StandardCharsets.UTF_8) : new byte[0];
        data.writeInt(msg.length);
        data.write(msg);
        return out.toByteArray();
    }

    public static State decodeState(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int ord = in.readByte();
        State[] values = State.values();
        // readByte is signed, so any value outside 0..2, including bytes above 127 that read as
        // negative, falls back to DISCONNECTED.
        return ord >= 0 && ord < values.length ? values[ord] : State.DISCONNECTED;
    }

    public static String decodeMessage(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // The state byte is skipped to reach the message length.
        in.readByte();
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
