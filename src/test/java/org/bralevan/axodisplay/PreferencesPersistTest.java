/*
 * Runs the same scenario against SQLite and, when connection settings exist, against a
 * MySQL-compatible database. In a first server session Alice selects a tag and Bob toggles his
 * display off; a second session on the same folder checks that Alice's tag shows and Bob's plate
 * does not. Before the second start persist-toggle is turned off, so Bob's state must come from
 * what the first session stored, while a toggle made in the second session must not outlive his
 * quit. The mysql case is skipped without a url, and earlier rows for both players are deleted
 * first because that database outlives the run.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Job 10: a toggle and a selected tag survive a restart of the server on the same folder, in the
 * SQLite file and, when the AXODISPLAY_TEST_MYSQL_* settings name one, in a MariaDB/MySQL database.
 */
class PreferencesPersistTest {

    /**
     * Also the source of the shipped config.yml that the mysql case rewrites.
     */
    private static final Path PLUGIN = Path.of("target", "classes");

    @ParameterizedTest
    @ValueSource(strings = {"sqlite", "mysql"})
    void aToggleAndATagComeBackAfterARestart(String type, @TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        if (type.equals("mysql")) {
            // Skips rather than fails when neither the system property nor the environment
            // variable supplies a url.
            assumeTrue(setting("url") != null, "AXODISPLAY_TEST_MYSQL_URL no definido");
            forget("Alice", "Bob");
            // Each pattern must match the shipped config.yml text exactly for that setting to
            // change; the quoted replacements keep special characters in the settings valid YAML.
            Files.writeString(data.resolve("config.yml"), Files.readString(PLUGIN.resolve("config.yml"))
                .replace("type: sqlite", "type: mysql")
                .replace("\"jdbc:mariadb://localhost:3306/axodisplay\"", "\"" + setting("url") + "\"")
                .replace("user: axodisplay", "user: \"" + setting("user") + "\"")
                .replace("password: \"\"", "password: \"" + setting("password") + "\""));
        }
        // novato has priority 10 and veterano priority 1; Alice selects novato explicitly, so the
        // check after the restart looks for "[Novato] " before her name.
        Files.writeString(data.resolve("tags.yml"), """
            config-version: 2
            tags:
              novato:
                priority: 10
                java: "[Novato] "
              veterano:
                priority: 1
                java: "[Veterano] "
            """);

        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            server.console("as Alice ad tag select novato");
            server.console("as Bob ad toggle");
            // A few ticks pass before stopping so that both commands are handled in the first
            // session.
            server.tick(5);
        } finally {
            server.stop();
        }

        Path config = data.resolve("config.yml");
        // Changed only between the sessions: Bob's toggle was stored while persisting was on, and
        // the toggle made in the next session must not be stored.
        Files.writeString(config, Files.readString(config).replace("persist-toggle: true", "persist-toggle: false"));
        server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            var bob = server.join("Bob");
            server.tick(10);
            // The closing quote after Alice ties the match to the end of the text field, so the
            // plate text must end in "[Novato] Alice".
            assertTrue(server.received("Bob").stream().anyMatch(line -> line.contains("[Novato] Alice\"")),
                String.join("\n", server.received("Bob")));
            // No display mounted on Bob reaches Alice, so Bob's stored toggle came back after the
            // restart.
            assertFalse(server.received("Alice").stream().anyMatch(line -> line.contains("SetPassengers vehicle=" + bob.getEntityId())),
                String.join("\n", server.received("Alice")));

            // A toggle kept for the session only ends with it, even when Bob quits while the display module is off.
            server.console("as Bob ad toggle");
            Files.writeString(config, Files.readString(config).replace("display: true", "display: false"));
            server.console("ad reload");
            server.tick(20);
            // Bob quits while the display module is off. After the module is back on and he
            // rejoins, Alice must again get no plate on him: the toggle made in this session ended
            // with it, and the stored state from the first session applies.
            server.console("quit Bob");
            Files.writeString(config, Files.readString(config).replace("display: false", "display: true"));
            server.console("ad reload");
            server.tick(20);
            var back = server.join("Bob");
            server.tick(10);
            assertFalse(server.received("Alice").stream().anyMatch(line -> line.contains("SetPassengers vehicle=" + back.getEntityId())),
                String.join("\n", server.received("Alice")));
        } finally {
            server.stop();
        }
        // The SQLite run must have created its database file in the data folder.
        if (type.equals("sqlite")) assertTrue(Files.isRegularFile(data.resolve("players.db")));
    }

    /** Removes what an earlier run left in the shared database for these players. */
    private static void forget(String... names) throws Exception {
        try (Connection connection = DriverManager.getConnection(setting("url"), setting("user"), setting("password"));
             PreparedStatement delete = connection.prepareStatement("DELETE FROM axodisplay_players WHERE uuid = ?")) {
            for (String name : names) {
                // Rows are deleted by the name-based (version 3) UUID of "OfflinePlayer:" plus the
                // name, one UUID per player. A table that does not exist yet makes the statement
                // fail with a syntax error, which is ignored below.
                delete.setString(1, UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString());
                delete.executeUpdate();
            }
        } catch (java.sql.SQLSyntaxErrorException noTableYet) {
            // The plug-in creates the table on its first start.
        }
    }

    /**
     * The system property axodisplay.test.mysql.<key> wins over the environment variable; for key
     * "url" that variable is AXODISPLAY_TEST_MYSQL_URL. Returns null when neither is set, and
     * Locale.ROOT keeps the upper-casing independent of the default locale.
     */
    private static String setting(String key) {
        String value = System.getProperty("axodisplay.test.mysql." + key);
        return value != null ? value : System.getenv("AXODISPLAY_TEST_MYSQL_" + key.toUpperCase(Locale.ROOT));
    }
}
