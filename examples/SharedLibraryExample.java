/*
 * Walks one chunk through the library from start to finish. main finds the spawn chunk, generates
 * it and counts its tiles, frames it in a packet and decodes it again, then runs two crafts on a
 * new inventory. Only the chunk and its coordinate carry over from the world step into the packet
 * step, and each step prints one line.
 */
import com.alleto.shared.crafting.CraftingRegistry;
import com.alleto.shared.inventory.InventorySnapshot;
import com.alleto.shared.item.ItemType;
import com.alleto.shared.protocol.GamePacket;
import com.alleto.shared.protocol.PacketType;
import com.alleto.shared.protocol.packets.ChunkDataPacket;
import com.alleto.shared.world.ChunkCoordinate;
import com.alleto.shared.world.ChunkData;
import com.alleto.shared.world.ChunkGenerator;
import com.alleto.shared.world.TileType;
import com.alleto.shared.world.WorldConstants;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * What the game server and the game client do with the shared library: generate a chunk of the Alpha world,
 * send it through a CHUNK_DATA packet and read it back, and craft a stone axe.
 */
public final class SharedLibraryExample {

    public static void main(String[] args) throws Exception {
        // Spawn is given in pixels, so dividing by the tile size gives a tile index (the cast
        // truncates toward zero), and fromWorldTile maps that tile to the chunk that holds it.
        ChunkCoordinate coord = ChunkCoordinate.fromWorldTile(
            (int) (WorldConstants.DEFAULT_SPAWN_X / WorldConstants.TILE_SIZE_PX),
            (int) (WorldConstants.DEFAULT_SPAWN_Y / WorldConstants.TILE_SIZE_PX));
        ChunkData chunk = new ChunkGenerator(WorldConstants.ALPHA_SEED).generate(coord);
        // EnumMap prints counts in the enum's declaration order, and a tile type absent from the
        // chunk gets no entry at all.
        Map<TileType, Integer> tiles = new EnumMap<>(TileType.class);
        int harvestable = 0;
        for (int x = 0; x < WorldConstants.CHUNK_SIZE; x++) {
            for (int y = 0; y < WorldConstants.CHUNK_SIZE; y++) {
                tiles.merge(chunk.getTile(x, y), 1, Integer::sum);
                harvestable += chunk.canHarvest(x, y) ? 1 : 0;
            }
        }
        System.out.println("Spawn chunk " + coord + " of the Alpha world: " + tiles + ", harvestable tiles: " + harvestable);

        byte[] frame = new GamePacket(PacketType.CHUNK_DATA,
            ChunkDataPacket.encode(coord.x(), coord.y(), chunk.serialize())).encode();
        GamePacket received = GamePacket.decode(frame);
        int[] at = ChunkDataPacket.decodeCoords(received.payload());
        // The one payload holds both the coordinates and the chunk bytes, and each is read
        // separately from the same array.
        ChunkData back = ChunkData.deserialize(ChunkDataPacket.decodeData(received.payload()));
        System.out.println("Sent " + frame.length + " bytes as " + received.type() + "; read back chunk ("
            + at[0] + ", " + at[1] + "), same tiles: " + Arrays.equals(chunk.serialize(), back.serialize()));

        InventorySnapshot inventory = new InventorySnapshot();
        inventory.addItem(ItemType.WOOD, 4);
        inventory.addItem(ItemType.STONE, 2);
        boolean sticks = CraftingRegistry.craft(inventory, "stick");
        // Both crafts change the same inventory, so the stone axe attempt sees whatever the stick
        // craft left behind.
        boolean axe = CraftingRegistry.craft(inventory, "stone_axe");
        System.out.println("Crafted sticks: " + sticks + ", stone axe: " + axe + " -> " + inventory.toJson());
    }
}
