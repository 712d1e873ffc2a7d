/*
 * Frames a packet as a one-byte type id, a four-byte big-endian payload length and the payload
 * bytes. encode builds such a frame, and decode reverses it, resolving the type through
 * PacketType.fromId.
 */
package com.alleto.shared.protocol;

/**
 * Enveloppe de paquet : 1 octet type + 4 octets longueur + N octets payload.
 */
public record GamePacket(PacketType type, byte[] payload) {

    public byte[] encode() {
        // A null payload is written with length zero, so decoding that frame gives an empty array,
        // not null.
        byte[] payloadSafe = payload != null ? payload : new byte[0];
        byte[] out = new byte[5 + payloadSafe.length];
        out[0] = (byte) type.id();
        out[1] = (byte) (payloadSafe.length >> 24);
        out[2] = (byte) (payloadSafe.length >> 16);
        out[3] = (byte) (payloadSafe.length >> 8);
        out[4] = (byte) payloadSafe.length;
        System.arraycopy(payloadSafe, 0, out, 5, payloadSafe.length);
        return out;
    }

    public static GamePacket decode(byte[] frame) {
        if (frame.length < 5) throw new IllegalArgumentException("Frame too short");
        PacketType type = PacketType.fromId(frame[0] & 0xFF);
        int len = ((frame[1] & 0xFF) << 24) | ((frame[2] & 0xFF) << 16)
                | ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        // A negative length means the high bit was set. Trailing bytes past the declared length
        // are ignored: a 12-byte frame declaring 4 yields a 4-byte payload.
        if (len < 0 || frame.length - 5 < len) throw new IllegalArgumentException("Incomplete frame");
        byte[] payload = new byte[len];
        System.arraycopy(frame, 5, payload, 0, len);
        return new GamePacket(type, payload);
    }
}
