/*
 * Gives the group one line made of the tag placeholder followed by the player name, defines an
 * open tag novato and a permission-locked tag vip, and follows what Alice sees on Bob's plate
 * while Bob lists, selects and clears tags. With no selection, the usable tag with the lower
 * priority number shows: novato while vip is locked, then vip (1) over novato (10) once the node
 * is granted. An explicit selection overrides that choice until it is cleared.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 8: ad tag list / select / clear, %axodisplay_tag% on the plate, locked tags refused. */
class TagsTest {

    @Test
    void theSelectedOrElseTheFirstUsableTagShowsAndALockedTagIsRefused(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%axodisplay_tag%%player_name%"
            """);
        Files.writeString(data.resolve("tags.yml"), """
            config-version: 2
            tags:
              novato:
                priority: 10
                java: "<gray>[Novato]</gray> "
              vip:
                priority: 1
                permission: axodisplay.tag.vip
                java: "<gold>[VIP]</gold> "
            """);
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(20);
            // The color tags from tags.yml do not appear in the plate text Alice receives.
            assertEquals("[Novato] Bob", text(server, "Alice", bob), String.join("\n", server.received("Alice")));

            server.console("as Bob ad tag list");
            server.console("as Bob ad tag select vip");
            server.console("as Bob ad tag select nada");
            server.tick(20);
            // The list shows only the unlocked tag with its plain text. The locked and unknown
            // selections each get their own refusal and change nothing on the plate.
            assertEquals(List.of("AxoDisplay » Tus tags:", " - novato » [Novato] ",
                    "AxoDisplay » No has desbloqueado el tag vip.", "AxoDisplay » El tag nada no existe."),
                chat(server, "Bob"));
            assertEquals("[Novato] Bob", text(server, "Alice", bob));

            server.console("perm Bob axodisplay.tag.vip true");
            server.tick(20);
            // With the node granted and nothing selected, vip (priority 1) now wins over novato
            // (priority 10).
            assertEquals("[VIP] Bob", text(server, "Alice", bob));

            server.console("as Bob ad tag select novato");
            server.tick(20);
            assertEquals("AxoDisplay » Tag novato seleccionado.", chat(server, "Bob").getLast());
            // The explicit selection beats the lower priority number of vip.
            assertEquals("[Novato] Bob", text(server, "Alice", bob));

            server.console("as Bob ad tag clear");
            server.tick(20);
            assertEquals("AxoDisplay » Tag quitado.", chat(server, "Bob").getLast());
            // Clearing returns to the automatic choice, which is vip again.
            assertEquals("[VIP] Bob", text(server, "Alice", bob));
        } finally {
            server.stop();
        }
    }

    /** The last plate text the viewer was sent for the target. */
    private static Object text(CraftServer server, String viewer, Player target) {
        // Returned as Object, so assertEquals compares it with the expected string by equals.
        return PlatePackets.last(server.receivedPackets(viewer), target, "text");
    }

    /** The chat lines the player was sent, without the "[name <- chat] " mark. */
    private static List<String> chat(CraftServer server, String player) {
        // 10 is the length of " <- chat] ", so "[Bob <- chat] AxoDisplay » Tag quitado." becomes
        // "AxoDisplay » Tag quitado.".
        return server.received(player).stream().filter(line -> line.contains(" <- chat] "))
            .map(line -> line.substring(line.indexOf(" <- chat] ") + 10)).toList();
    }
}
