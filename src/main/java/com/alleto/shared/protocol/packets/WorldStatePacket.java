/*
 * Converts a world State to and from a big-endian byte payload: tick as 8 bytes, day phase as a
 * 4-byte float, weather as a 4-byte length followed by UTF-8 bytes, then temperature as a 4-byte
 * float; decode must read the fields in exactly the order encode writes them.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** World tick, day phase, weather and temperature payload. */
public final class WorldStatePacket {

    public record State(long worldTick, float dayPhase, String weather, float temperatureC) {

    }

    public static byte[] encode(State state) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(state.worldTick());
        data.writeFloat(state.dayPhase());
        // The length prefix counts encoded bytes, not characters, so the weather "éa" writes a
        // length of 3.
        byte[] w = state.weather().getBytes(StandardCharsets.UTF_8);
        data.writeInt(w.length);
        data.write(w);
        data.writeFloat(state.temperatureC());
        return out.toByteArray();
    }

    public static State decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        long tick = in.readLong();
        float phase = in.readFloat();
        String weather = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        float temp = in.readFloat();
        return new State(tick, phase, weather, temp);
    }
}
