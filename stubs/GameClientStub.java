/*
 * STAND-IN for the Preisto game client, which is not part of this project and can't be had here.
 * Built into the preisto-client.jar that the game server stand-in offers (see stubs/start-server.sh).
 * When the launcher starts it, it writes the ALLETO_* values it was given (the token's length, not the
 * token) to client-stub-run.txt beside its jar, and exits.
 */

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;

public final class GameClientStub {

    public static void main(String[] args) throws Exception {
        Path jar = Path.of(GameClientStub.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        String token = System.getenv().getOrDefault("ALLETO_TOKEN", "");
        List<String> lines = List.of(
            "startedAt=" + Instant.now(),
            "ALLETO_HTTP_URL=" + System.getenv("ALLETO_HTTP_URL"),
            "ALLETO_GAME_HOST=" + System.getenv("ALLETO_GAME_HOST"),
            "ALLETO_GAME_PORT=" + System.getenv("ALLETO_GAME_PORT"),
            "ALLETO_TOKEN length=" + token.length(),
            "ALLETO_CHARACTER_NAME=" + System.getenv("ALLETO_CHARACTER_NAME"),
            "ALLETO_CHARACTER_ID=" + System.getenv("ALLETO_CHARACTER_ID"),
            "ALLETO_USERNAME=" + System.getenv("ALLETO_USERNAME"));
        Path out = jar.resolveSibling("client-stub-run.txt");
        Files.write(out, lines);
        System.out.println("[STUB-CLIENT] Wrote " + out);
    }
}
