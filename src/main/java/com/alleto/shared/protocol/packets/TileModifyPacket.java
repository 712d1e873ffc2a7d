/*
 * Carries a request to modify a world tile: two int coordinates followed by a length-prefixed
 * UTF-8 action string. decodeRequest returns the three values in an untyped array, so callers must
 * cast elements 0 and 1 to Integer and element 2 to String.
 */
package com.alleto.shared.protocol.packets;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class TileModifyPacket {

    public static byte[] encodeRequest(int worldTileX, int worldTileY, String action) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(worldTileX);
        data.writeInt(worldTileY);
        // action is dereferenced, so it must be non-null.
        byte[] actionBytes = action.getBytes(StandardCharsets.UTF_8);
        data.writeInt(actionBytes.length);
        data.write(actionBytes);
        return out.toByteArray();
    }

    /** @return {worldTileX, worldTileY, action} */
    public static Object[] decodeRequest(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        int x = in.readInt();
        int y = in.readInt();
        String action = new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
        // x and y are autoboxed to Integer when stored in the Object array.
        return new Object[]{x, y, action};
    }
}
