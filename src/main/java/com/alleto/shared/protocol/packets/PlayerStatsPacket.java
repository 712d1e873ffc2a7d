/*
 * Converts PlayerStats to a fixed 17-byte payload of three floats, one int and one boolean (4 × 3
 * + 4 + 1) and back. Decode builds a fresh PlayerStats and fills it through its setters.
 */
package com.alleto.shared.protocol.packets;

import com.alleto.shared.survival.PlayerStats;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerStatsPacket {

    public static byte[] encode(PlayerStats stats) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The three floats are written in the order health, hunger, energy.
        data.writeFloat(stats.health());
        data.writeFloat(stats.hunger());
        data.writeFloat(stats.energy());
        data.writeInt(stats.daysSurvived());
        data.writeBoolean(stats.dead());
        return out.toByteArray();
    }

    public static PlayerStats decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        PlayerStats stats = new PlayerStats();
        // Setters must be called in the order encode wrote the values; because the first three
        // fields are all floats, swapping two lines would silently exchange values such as health
        // and hunger.
        stats.setHealth(in.readFloat());
        stats.setHunger(in.readFloat());
        stats.setEnergy(in.readFloat());
        stats.setDaysSurvived(in.readInt());
        stats.setDead(in.readBoolean());
        return stats;
    }
}
