/*
 * Gives each viewer its own text for Alice's plate. The first line shows [secreto] or [normal] by
 * the viewer's ver.secreto permission. The second line shows only to viewers not named Bob, and it
 * names Carol when she is the viewer. Carol is given the permission before content is sent.
 * Granting it to Bob later changes only his first line, within 20 ticks.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: lines reading viewer.* and viewer_permission: give each viewer its own text for one display. */
class PerViewerTextTest {

    @Test
    void twoViewersReceiveDifferentTextForTheSameDisplay(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name% {if:viewer_permission:ver.secreto}[secreto]{else}[normal]{/if}"
                    - text: "hola {if:viewer.name == 'Carol'}Carol{else}tú{/if}"
                      condition: "viewer.name != 'Bob'"
            """);
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.join("Carol");
            // Granted before the ticks, so Carol's first text already reads the permission.
            server.console("perm Carol ver.secreto true");
            server.tick(20);
            // Bob gets only the first line because the second line's condition excludes him.
            // Several lines arrive as one text joined by a newline.
            assertEquals("Alice [normal]", text(server, "Bob", alice), String.join("\n", server.received("Bob")));
            assertEquals("Alice [secreto]\nhola Carol", text(server, "Carol", alice));
            assertEquals("Alice [normal]\nhola tú", text(server, "Alice", alice));

            // A viewer's value is read again when the content is next due.
            server.console("perm Bob ver.secreto true");
            server.tick(20);
            // Bob now sees [secreto], but still without the second line.
            assertEquals("Alice [secreto]", text(server, "Bob", alice));
        } finally {
            server.stop();
        }
    }

    /** The last plate text the viewer was sent for the target. */
    private static Object text(CraftServer server, String viewer, Player target) {
        // Reads only the displays mounted on the target, and returns null if no text was sent for
        // them.
        return PlatePackets.last(server.receivedPackets(viewer), target, "text");
    }
}
