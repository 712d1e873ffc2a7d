/*
 * Carries a JWT string as a four-byte big-endian byte length followed by its UTF-8 bytes;
 * decodeJwt reverses encode and performs no check on the token itself.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class LoginPacket {

    public static byte[] encode(String jwt) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // jwt must be non-null; the length prefix is its UTF-8 byte count, not its character
        // count.
        byte[] bytes = jwt.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
        return out.toByteArray();
    }

    public static String decodeJwt(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int len = in.readInt();
        byte[] bytes = in.readNBytes(len);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
