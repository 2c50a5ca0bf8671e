/*
 * Writes a one-group grupos.yml, starts the server, makes Alice an operator, and has Bob and then
 * Alice run ad background. It checks the chat replies, the file on disk and the background colour
 * Alice last received for Bob's plate. Refused requests (an unknown group, a bad colour, or a
 * grupos.yml edited into an invalid state) must leave both the file and the plates as they were.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 13: ad background <group> <color> saves grupos.yml and the plate's background; refusals change nothing. */
class GroupBackgroundTest {

    @Test
    void theNewBackgroundIsSavedAndSentAndBadRequestsAreRefused(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Path groups = data.resolve("grupos.yml");
        Files.writeString(groups, """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
            """);
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            server.join("Alice");
            Player bob = server.join("Bob");
            server.console("op Alice");
            server.tick(20);
            // Before any change the background Alice received for Bob's plate is 0.
            assertEquals(0, background(server, bob), String.join("\n", server.received("Alice")));

            server.console("as Bob ad background default red");
            server.console("as Alice ad background default red");
            server.tick(20);
            assertEquals(List.of("AxoDisplay » No tienes permiso para hacer eso."), chat(server, "Bob"));
            assertEquals(List.of("AxoDisplay » Fondo del grupo default cambiado a red."), chat(server, "Alice"));
            assertTrue(Files.readString(groups).contains("background-color: red"), Files.readString(groups));
            // red arrives as ARGB 0x78FF0000, with alpha byte 0x78 and full red, while the file
            // stores it as background-color: red.
            assertEquals(0x78FF0000, background(server, bob), String.join("\n", server.received("Alice")));

            // Snapshot of the file after the accepted change; the refused requests below must
            // leave it equal to this text.
            String saved = Files.readString(groups);
            server.console("as Alice ad background nogrupo blue");
            server.console("as Alice ad background default colorfeo");
            server.tick(20);
            // Both run off the main thread, so their replies may come in either order.
            assertEquals(Set.of("AxoDisplay: el grupo 'nogrupo' no existe", "AxoDisplay: color inválido: colorfeo"),
                Set.copyOf(chat(server, "Alice").subList(1, 3)));
            assertEquals(saved, Files.readString(groups));
            assertEquals(0x78FF0000, background(server, bob));

            // A broken edit on disk refuses the change: neither the file nor the plates take it.
            String broken = saved.replace("priority: 0", "priority: cero").replace("%player_name%", "Roto %player_name%");
            Files.writeString(groups, broken);
            server.console("as Alice ad background default blue");
            server.tick(20);
            assertTrue(chat(server, "Alice").getLast().startsWith("AxoDisplay: grupos.yml [groups.default.priority]"),
                String.join("\n", server.received("Alice")));
            assertEquals(broken, Files.readString(groups));
            assertEquals(0x78FF0000, background(server, bob));
            // Bob's plate still reads "Bob", not "Roto Bob", so the broken lines were not applied.
            assertEquals("Bob", PlatePackets.last(server.receivedPackets("Alice"), bob, "text"));
        } finally {
            server.stop();
        }
    }

    /** The last background colour (ARGB) Alice received for the plate riding the target. */
    private static int background(CraftServer server, Player target) {
        return (Integer) PlatePackets.last(server.receivedPackets("Alice"), target, "background");
    }

    /** The chat lines the player was sent, without the "[name <- chat] " mark. */
    private static List<String> chat(CraftServer server, String player) {
        return server.received(player).stream().filter(line -> line.contains(" <- chat] "))
            .map(line -> line.substring(line.indexOf(" <- chat] ") + 10)).toList();
    }
}
