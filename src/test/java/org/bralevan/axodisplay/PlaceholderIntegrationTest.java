/*
 * Starts the server with the PlaceholderAPI or MiniPlaceholders plug-in and a one-line group, then
 * reads the last text Bob was sent for Alice's plate. With PlaceholderAPI, %server_online% gives 2
 * for the two players, and the plugin's own axodisplay placeholders must answer through
 * PlaceholderAPI.setPlaceholders. With MiniPlaceholders, the <server_online> tag must render.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 23 and 24: PlaceholderAPI and MiniPlaceholders, each through its stand-in plug-in. */
class PlaceholderIntegrationTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void placeholderApiResolvesInPlatesAndAnswersAxoDisplayPlaceholdersToOthers(@TempDir Path directory) throws Exception {
        CraftServer server = start(directory, "PlaceholderAPI", "%axodisplay_tag%%player_name% %server_online%");
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(20);
            // The tag, then the name, then 2 players online. The markup is gone because the text
            // is read as plain text.
            assertEquals("[Novato] Alice 2", PlatePackets.last(server.receivedPackets("Bob"), alice, "text"),
                String.join("\n", server.received("Bob")));
            // Read through PlaceholderAPI, the tag keeps its <gray> markup; total tags read 2 and
            // unlocked tags 1.
            assertEquals("<gray>[Novato]</gray> |2|1",
                PlaceholderAPI.setPlaceholders(alice, "%axodisplay_tag%|%axodisplay_total_tags%|%axodisplay_unlocked_tags%"));
        } finally {
            server.stop();
        }
    }

    @Test
    void miniPlaceholdersGlobalTagsRenderInPlates(@TempDir Path directory) throws Exception {
        CraftServer server = start(directory, "MiniPlaceholders", "<white>%player_name%</white> <server_online>");
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(20);
            assertEquals("Alice 2", PlatePackets.last(server.receivedPackets("Bob"), alice, "text"),
                String.join("\n", server.received("Bob")));
        } finally {
            server.stop();
        }
    }

    private static CraftServer start(Path directory, String standIn, String line) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        // The line is put between double quotes, so a line containing a quote would break this
        // YAML.
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%s"
            """.formatted(line));
        return CraftServer.start(CraftServer.Options.of(directory, PLUGIN).withStandIn(CraftServer.standIn(standIn)));
    }
}
