/*
 * Round-trips each packet codec's encode and decode pair and compares the result with what went
 * in. Some pairs deliberately lose fields on a refusal branch or for a field they do not carry,
 * and the tests pin down exactly what comes back in those cases. One case also checks that a
 * snapshot whose stored count cannot match its bytes is refused with an IOException.
 */
package com.alleto.shared.protocol;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alleto.shared.protocol.packets.AnimalSyncPacket;
import com.alleto.shared.protocol.packets.AnimalSyncPacket.AnimalDto;
import com.alleto.shared.protocol.packets.AnimalsSnapshotPacket;
import com.alleto.shared.protocol.packets.BreakTileResultPacket;
import com.alleto.shared.protocol.packets.BuildRequestPacket;
import com.alleto.shared.protocol.packets.ChatMessagePacket;
import com.alleto.shared.protocol.packets.ChestPacket;
import com.alleto.shared.protocol.packets.ChunkDataPacket;
import com.alleto.shared.protocol.packets.ColonistsSnapshotPacket;
import com.alleto.shared.protocol.packets.ColonistsSnapshotPacket.ColonistDto;
import com.alleto.shared.protocol.packets.ConnectionStatePacket;
import com.alleto.shared.protocol.packets.CraftRequestPacket;
import com.alleto.shared.protocol.packets.CropStagePacket;
import com.alleto.shared.protocol.packets.FeedColonistPacket;
import com.alleto.shared.protocol.packets.HandshakePacket;
import com.alleto.shared.protocol.packets.HarvestResultPacket;
import com.alleto.shared.protocol.packets.HuntAnimalPacket;
import com.alleto.shared.protocol.packets.InventoryMovePacket;
import com.alleto.shared.protocol.packets.InventoryUpdatePacket;
import com.alleto.shared.protocol.packets.LoginPacket;
import com.alleto.shared.protocol.packets.LoginResponsePacket;
import com.alleto.shared.protocol.packets.PlayerPositionPacket;
import com.alleto.shared.protocol.packets.PlayerStatsPacket;
import com.alleto.shared.protocol.packets.TileModifyPacket;
import com.alleto.shared.protocol.packets.TileUpdatePacket;
import com.alleto.shared.protocol.packets.WorldStatePacket;
import com.alleto.shared.survival.PlayerStats;
import com.alleto.shared.world.BuildingType;
import com.alleto.shared.world.ResourceType;
import com.alleto.shared.world.TileType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class PacketCodecsTest {

    /**
     * A fixed UUID keeps the expected records comparable across encode and decode; random ids are
     * used only where the value is not compared.
     */
    private static final UUID ID = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");

    @Test
    void connectionAndChatCodecsReadBackWhatTheyWrite() throws IOException {
        assertEquals(3, HandshakePacket.decodeProtocol(HandshakePacket.encode(3)));
        assertEquals("jeton.jwt", LoginPacket.decodeJwt(LoginPacket.encode("jeton.jwt")));

        // A successful login response keeps all six fields, including the fractional position.
        var ok = new LoginResponsePacket.Response(true, "Bienvenue", ID, "Héros", 512.0, 256.5);
        assertEquals(ok, LoginResponsePacket.decode(LoginResponsePacket.encode(ok)));
        // A refused response is built with an id, name and position, yet decodes with null id and
        // name and zero coordinates. Those fields are not carried on the refusal branch, so the
        // expected record is zeroed.
        var refused = new LoginResponsePacket.Response(false, "Refusé", ID, "Héros", 1, 2);
        assertEquals(new LoginResponsePacket.Response(false, "Refusé", null, null, 0, 0),
            LoginResponsePacket.decode(LoginResponsePacket.encode(refused)));

        // State and message are read separately from the same bytes, and the non-ASCII ellipsis
        // must survive.
        byte[] state = ConnectionStatePacket.encode(ConnectionStatePacket.State.RECONNECTING, "Reconnexion…");
        assertEquals(ConnectionStatePacket.State.RECONNECTING, ConnectionStatePacket.decodeState(state));
        assertEquals("Reconnexion…", ConnectionStatePacket.decodeMessage(state));
        // Chat decodes to a two-element array of sender then message, accents included.
        assertArrayEquals(new String[] {"alice", "Salut à tous"},
            ChatMessagePacket.decode(ChatMessagePacket.encode("alice", "Salut à tous")));
    }

    @Test
    void worldCodecsReadBackWhatTheyWrite() throws IOException {
        byte[] tiles = {1, 2, 3, 4};
        // Negative chunk coordinates come back as an int pair, and the tile bytes come back
        // unchanged.
        byte[] chunk = ChunkDataPacket.encode(-3, 7, tiles);
        assertArrayEquals(new int[] {-3, 7}, ChunkDataPacket.decodeCoords(chunk));
        assertArrayEquals(tiles, ChunkDataPacket.decodeData(chunk));

        // All five fields of a tile update survive, with a negative x.
        assertEquals(new TileUpdatePacket.TileUpdate(-5, 9, TileType.FARMLAND, 3, true),
            TileUpdatePacket.decode(TileUpdatePacket.encode(-5, 9, TileType.FARMLAND, 3, true)));
        // A tile modify request decodes to an Object array of two ints and the action word, so
        // equality is element by element.
        assertArrayEquals(new Object[] {4, -2, "till"}, TileModifyPacket.decodeRequest(TileModifyPacket.encodeRequest(4, -2, "till")));
        assertArrayEquals(new int[] {10, 11, 4}, CropStagePacket.decode(CropStagePacket.encode(10, 11, 4)));
        // World state carries a long, a float, a string and a float, and compares as a record.
        var world = new WorldStatePacket.State(123_456L, 0.7f, "pluie", 6.5f);
        assertEquals(world, WorldStatePacket.decode(WorldStatePacket.encode(world)));

        // A build request decodes to an Object array of the building type and two signed ints.
        assertArrayEquals(new Object[] {BuildingType.HUT, 12, -4},
            BuildRequestPacket.decode(BuildRequestPacket.encode(BuildingType.HUT, 12, -4)));
        // The seventh field is a random UUID on the way in but null on the way out, so
        // encodeBuilding does not carry it. Every other field must match.
        var building = new BuildRequestPacket.BuildingDto(ID, "CHEST", 1, 2, 1, 1, UUID.randomUUID(), "[]");
        assertEquals(new BuildRequestPacket.BuildingDto(ID, "CHEST", 1, 2, 1, 1, null, "[]"),
            BuildRequestPacket.decodeBuilding(BuildRequestPacket.encodeBuilding(building)));
    }

    @Test
    void playerAndInventoryCodecsReadBackWhatTheyWrite() throws IOException {
        // A position record with a negative coordinate, yaw and a long round-trips whole.
        var position = new PlayerPositionPacket.Position(ID, "Héros", 10.5, -3.25, 90f, 42L);
        assertEquals(position, PlayerPositionPacket.decode(PlayerPositionPacket.encode(position)));

        PlayerStats stats = new PlayerStats();
        stats.setHealth(55f);
        stats.setHunger(12.5f);
        stats.setEnergy(80f);
        stats.setDaysSurvived(4);
        stats.setDead(true);
        PlayerStats back = PlayerStatsPacket.decode(PlayerStatsPacket.encode(stats));
        // Listing the five values lets one assert compare them all. 55, 12.5 and 80 are exact in
        // binary, so exact Float equality holds.
        assertEquals(List.of(55f, 12.5f, 80f, 4, true),
            List.of(back.health(), back.hunger(), back.energy(), back.daysSurvived(), back.dead()));

        // The inventory update passes its JSON string through unchanged.
        assertEquals("[\"0\",\"[]\"]", InventoryUpdatePacket.decodeJson(InventoryUpdatePacket.encode("[\"0\",\"[]\"]")));
        // An inventory move decodes to the action and two ints in order.
        assertArrayEquals(new Object[] {InventoryMovePacket.Action.MOVE, 3, 12},
            InventoryMovePacket.decode(InventoryMovePacket.encode(InventoryMovePacket.Action.MOVE, 3, 12)));
        assertEquals("stone_axe", CraftRequestPacket.decodeRecipeId(CraftRequestPacket.encode("stone_axe")));

        // An open request carries only the chest's building id.
        assertEquals(ID, ChestPacket.decodeBuildingId(ChestPacket.encodeOpenRequest(ID)));
        byte[] open = ChestPacket.encodeOpenResult(true, "Coffre ouvert", ID, "[\"WOOD:5\"]");
        // The open result decodes whole as a record, and decodeInventoryJson reads the same JSON
        // straight out of those bytes.
        assertEquals(new ChestPacket.OpenResult(true, "Coffre ouvert", ID, "[\"WOOD:5\"]"), ChestPacket.decodeOpenResult(open));
        assertEquals("[\"WOOD:5\"]", ChestPacket.decodeInventoryJson(open));
        // A transfer decodes to the building id, the direction, the item name and the count.
        assertArrayEquals(new Object[] {ID, ChestPacket.TransferDir.TO_PLAYER, "STONE", 7},
            ChestPacket.decodeTransfer(ChestPacket.encodeTransfer(ID, ChestPacket.TransferDir.TO_PLAYER, "STONE", 7)));
    }

    @Test
    void resultCodecsKeepTheirBranches() throws IOException {
        // The success branch carries the resource along with the tile coordinates, so all three
        // read back.
        byte[] harvested = HarvestResultPacket.encode(true, "Bois +2", ResourceType.WOOD, 2, 8, -9);
        assertTrue(HarvestResultPacket.decodeSuccess(harvested));
        assertArrayEquals(new int[] {8, -9}, HarvestResultPacket.decodeTileCoords(harvested));
        assertEquals(ResourceType.WOOD, HarvestResultPacket.decodeResource(harvested));
        // On failure decodeResource gives null even though WOOD was passed, so the failure branch
        // does not carry the resource.
        assertNull(HarvestResultPacket.decodeResource(HarvestResultPacket.encode(false, "Trop loin", ResourceType.WOOD, 2, 8, -9)));

        assertEquals(new BreakTileResultPacket.Result(false, "Zone protégée"),
            BreakTileResultPacket.decode(BreakTileResultPacket.encode(false, "Zone protégée")));
        assertEquals(ID, FeedColonistPacket.decodeRequest(FeedColonistPacket.encodeRequest(ID)));
        assertEquals(new FeedColonistPacket.Result(true, "Miam", ID, 72.5f),
            FeedColonistPacket.decodeResult(FeedColonistPacket.encodeResult(true, "Miam", ID, 72.5f)));
        assertEquals(ID, HuntAnimalPacket.decodeRequest(HuntAnimalPacket.encodeRequest(ID)));
        // A successful hunt keeps the item name and the count.
        assertEquals(new HuntAnimalPacket.Result(true, "Chasse réussie", "RAW_MEAT", 2),
            HuntAnimalPacket.decodeResult(HuntAnimalPacket.encodeResult(true, "Chasse réussie", "RAW_MEAT", 2)));
        // A failed hunt with a null item encodes without error and decodes with null and 0.
        assertEquals(new HuntAnimalPacket.Result(false, "Raté", null, 0),
            HuntAnimalPacket.decodeResult(HuntAnimalPacket.encodeResult(false, "Raté", null, 0)));
    }

    @Test
    void animalAndColonistSnapshotsReadBackAndRefuseImpossibleCounts() throws IOException {
        var rabbit = new AnimalDto(ID, "RABBIT", 1.5, -2.5);
        var deer = new AnimalDto(UUID.randomUUID(), "DEER", 30, 40);
        assertEquals(rabbit, AnimalSyncPacket.decode(AnimalSyncPacket.encode(rabbit)));
        // A snapshot keeps its animals in list order.
        assertEquals(List.of(rabbit, deer), AnimalsSnapshotPacket.decode(AnimalsSnapshotPacket.encode(List.of(rabbit, deer))));

        byte[] lying = AnimalsSnapshotPacket.encode(List.of(rabbit));
        // ByteBuffer writes big-endian, so this overwrites the first four bytes, taken here as the
        // entry count, with 1,000,000 while only one animal follows. Decode must then throw
        // IOException instead of reading past the data.
        ByteBuffer.wrap(lying).putInt(0, 1_000_000);
        assertThrows(IOException.class, () -> AnimalsSnapshotPacket.decode(lying));

        var colonists = List.of(new ColonistDto(ID, "Ada", 3, 4, 38.5f));
        // A colonist snapshot with a fractional hunger value round-trips as a list.
        assertEquals(colonists, ColonistsSnapshotPacket.decode(ColonistsSnapshotPacket.encode(colonists)));
    }
}
