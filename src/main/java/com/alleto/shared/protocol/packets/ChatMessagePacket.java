/*
 * Packs a chat line as two strings, the sender and then the message. Each string is a 4-byte
 * length followed by UTF-8 bytes, and decode returns them in that order.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Paquet de chat global entre joueurs.
 *
 * Encoding : [sender: UTF][message: UTF]
 */
public final class ChatMessagePacket {

    public static byte[] encode(String sender, String message) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        writeUtf(data, sender);
        writeUtf(data, message);
        return out.toByteArray();
    }

    /**
     * Returns a two-element array: index 0 is the sender and index 1 is the message. Array
     * initializers evaluate left to right, so the sender is read first.
     */
    public static String[] decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        return new String[]{ readUtf(in), readUtf(in) };
    }

    /**
     * This uses an int length prefix rather than writeUTF's 2-byte prefix, so the bytes cannot be
     * read back with readUTF.
     */
    private static void writeUtf(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length);
        data.write(bytes);
    }

    private static String readUtf(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
