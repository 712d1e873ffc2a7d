/*
 * Carries a single recipe identifier as a four-byte big-endian byte length followed by its UTF-8
 * bytes; decodeRecipeId reverses encode.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class CraftRequestPacket {

    public static byte[] encode(String recipeId) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // recipeId is dereferenced here, so it must be non-null, and the length written is its
        // UTF-8 byte count.
        byte[] bytes = recipeId.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
        return out.toByteArray();
    }

    public static String decodeRecipeId(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        // The length prefix is read first and then used as the number of bytes to take.
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
