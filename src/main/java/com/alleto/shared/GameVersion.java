/*
 * Holds the release version string and the client/server protocol number as constants.
 */
package com.alleto.shared;

public final class GameVersion {

    public static final String VERSION = "1.0.0";

    /** Client/server protocol version. */
    public static final int PROTOCOL_VERSION = 3;

    private GameVersion() {}
}
