package com.alleto.shared.protocol;

/**
 * Tous les types de paquets du protocole client-serveur.
 */
public enum PacketType {

    // --- Connexion / Authentification ---
    HANDSHAKE(0x00),
    HANDSHAKE_ACK(0x01),
    LOGIN(0x02),
    LOGIN_RESPONSE(0x03),
    CONNECTION_STATE(0x04),

    // --- Monde ---
    CHUNK_REQUEST(0x0A),
    CHUNK_DATA(0x0B),
    PLAYER_POSITION(0x14),
    PLAYER_JOIN(0x15),
    PLAYER_LEAVE(0x16),

    // --- Inventaire et actions ---
    INVENTORY_UPDATE(0x1E),
    INVENTORY_MOVE(0x1F),
    HARVEST_REQUEST(0x28),
    HARVEST_RESULT(0x29),
    BUILD_REQUEST(0x32),
    BUILD_RESULT(0x33),
    BUILDING_SYNC(0x34),
    CRAFT_REQUEST(0x35),
    CRAFT_RESULT(0x36),
    TILE_MODIFY_REQUEST(0x37),
    TILE_MODIFY_RESULT(0x38),
    PLANT_REQUEST(0x39),
    PLANT_RESULT(0x3A),
    PLAYER_STATS(0x3B),
    WORLD_STATE(0x3C), // Sync état monde (jour/nuit)
    ANIMAL_SYNC(0x3D),        // éclosion / création d'un animal (broadcast)
    ANIMALS_SNAPSHOT(0x3E),   // liste complète des animaux (envoyée au login)
    CROP_STAGE(0x3F),         // changement d'étape de culture (broadcast)
    CHEST_OPEN_REQUEST(0x40), // client → interact avec un coffre
    CHEST_OPEN_RESULT(0x41),  // serveur → contenu du coffre
    CHEST_TRANSFER(0x42),     // client → dépôt / retrait d'items
    DEATH(0x43),          // server → client : mort du joueur
    RESPAWN(0x44),        // client → server : demande de respawn
    BREAK_TILE_REQUEST(0x45),  // client → server : briser une tuile
    TILE_UPDATE(0x47),          // server → all : mise à jour d'une tuile
    BREAK_TILE_RESULT(0x48),    // server → client : résultat du minage
    COLONISTS_SNAPSHOT(0x49),   // server → client : snapshot complet des colons
    FEED_COLONIST_REQUEST(0x4A), // client → server : nourrir un colon
    FEED_COLONIST_RESULT(0x4B),  // server → client : résultat (succès/échec)
    HUNT_ANIMAL_REQUEST(0x4C),   // client → server : chasse
    HUNT_ANIMAL_RESULT(0x4D),    // server → client : résultat de la chasse
    CHAT_MESSAGE(0x46),      // global chat

    // --- Système ---
    KEEP_ALIVE(0x50),
    PONG(0x51),
    DISCONNECT(0x5A);

    private final int id;

    PacketType(int id) {
        this.id = id;
    }

    public int id() {
        return id;
    }

    public static PacketType fromId(int id) {
        for (PacketType t : values()) {
            if (t.id == id) return t;
        }
        throw new IllegalArgumentException("Unknown packet id: " + id);
    }
}
