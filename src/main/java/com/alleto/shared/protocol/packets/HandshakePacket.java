/*
 * Builds a handshake payload of a four-byte big-endian protocol number followed by a
 * length-prefixed modified UTF-8 version string, and reads back only that leading number.
 */
package com.alleto.shared.protocol.packets;

import com.alleto.shared.GameVersion;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class HandshakePacket {

    public static byte[] encode(int protocolVersion) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(protocolVersion);
        data.writeUTF(GameVersion.VERSION);
        return out.toByteArray();
    }

    public static int decodeProtocol(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // The trailing version string is left unread; a payload shorter than four bytes throws
        // EOFException.
        return in.readInt();
    }
}
