package com.alleto.shared.protocol.packets;

import com.alleto.shared.world.BuildingType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Client → Server : request to place a building.
 *
 * Request encoding:
 *   [type: UTF][worldTileX: int][worldTileY: int]
 *
 * BuildingDto encoding (building_sync):
 *   [id: 2x long][type: UTF][worldTileX: int][worldTileY: int][width: int][height: int]
 *   [inventoryJson: UTF]
 */
public final class BuildRequestPacket {

    /** DTO for syncing a building to clients. */
    public record BuildingDto(UUID id, String type, int worldTileX, int worldTileY,
                               int width, int height, UUID ownerId, String inventoryJson) {}

    /** Encode a BUILD_REQUEST from client. */
    public static byte[] encode(BuildingType type, int worldTileX, int worldTileY) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        writeUtf(data, type.name());
        data.writeInt(worldTileX);
        data.writeInt(worldTileY);
        return out.toByteArray();
    }

    /** Decode a BUILD_REQUEST. Returns [BuildingType, worldTileX, worldTileY]. */
    public static Object[] decode(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        BuildingType type = BuildingType.valueOf(readUtf(in));
        return new Object[]{ type, in.readInt(), in.readInt() };
    }

    /** Encode a BuildingDto for BUILDING_SYNC broadcast. The owner is not sent. */
    public static byte[] encodeBuilding(BuildingDto b) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.writeLong(b.id().getMostSignificantBits());
        data.writeLong(b.id().getLeastSignificantBits());
        writeUtf(data, b.type());
        data.writeInt(b.worldTileX());
        data.writeInt(b.worldTileY());
        data.writeInt(b.width()); data.writeInt(b.height());
        writeUtf(data, b.inventoryJson() != null ? b.inventoryJson() : "");
        return out.toByteArray();
    }

    /** Decode a BuildingDto from BUILDING_SYNC; ownerId is always null. */
    public static BuildingDto decodeBuilding(byte[] payload) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(payload));
        UUID id = new UUID(in.readLong(), in.readLong());
        String type = readUtf(in);
        int wx = in.readInt(), wy = in.readInt();
        int w = in.readInt(), h = in.readInt();
        String invJson = readUtf(in);
        return new BuildingDto(id, type, wx, wy, w, h, null, invJson);
    }

    private static void writeUtf(DataOutputStream data, String s) throws IOException {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        data.writeInt(bytes.length); data.write(bytes);
    }

    private static String readUtf(DataInputStream in) throws IOException {
        return new String(in.readNBytes(in.readInt()), StandardCharsets.UTF_8);
    }
}
