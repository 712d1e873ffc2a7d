/*
 * Wraps an inventory document as a single length-prefixed UTF-8 string; the JSON text is passed
 * through as is and is not parsed or checked here.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class InventoryUpdatePacket {

    public static byte[] encode(String inventoryJson) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        // The prefix counts UTF-8 bytes, and inventoryJson must be non-null because it is
        // dereferenced.
        byte[] bytes = inventoryJson.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
        return out.toByteArray();
    }

    public static String decodeJson(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
