/*
 * Holds the game's display name and the current and legacy launcher and client jar names as
 * constants; the private constructor blocks instantiation.
 */
package com.alleto.shared;

/**
 * Canonical game + artifact names.
 */
public final class GameBranding {

    public static final String DISPLAY_NAME = "Preisto";

    public static final String LAUNCHER_JAR = "preisto-launcher.jar";

    public static final String CLIENT_JAR = "preisto-client.jar";

    /** Legacy names. */
    public static final String LEGACY_LAUNCHER_JAR = "alleto-launcher.jar";
    public static final String LEGACY_CLIENT_JAR = "alleto-client.jar";

    private GameBranding() {}
}
