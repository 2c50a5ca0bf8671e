/*
 * Checks the text displays that ride each player. The first test joins two players with the
 * default groups and checks that each receives a plate on the other. Its first text must end with
 * the other's name and have no % left, so the placeholder was filled in. The second test uses a
 * name-and-health line. It checks the first text, then that 60 quiet ticks send no text, then that
 * one health change sends exactly the new text.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 3: the name plate each player's client receives, and its live text. */
class NamePlateTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void eachPlayerReceivesTheOthersPlateRidingThem(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(10);

            // plateIds picks the text displays in Alice's last mount. texts then gives every
            // "text" value sent for those ids, as plain text.
            List<String> toBob = PlatePackets.texts(server.receivedPackets("Bob"), PlatePackets.plateIds(server.receivedPackets("Bob"), alice));
            List<String> toAlice = PlatePackets.texts(server.receivedPackets("Alice"), PlatePackets.plateIds(server.receivedPackets("Alice"), bob));
            assertFalse(toBob.isEmpty(), String.join("\n", server.received("Bob")));
            assertFalse(toAlice.isEmpty(), String.join("\n", server.received("Alice")));
            // endsWith leaves room for whatever the default line puts before the name. A remaining
            // % would mean an unresolved placeholder.
            assertTrue(toBob.getFirst().endsWith("Alice") && !toBob.getFirst().contains("%"), toBob.getFirst());
            assertTrue(toAlice.getFirst().endsWith("Bob") && !toAlice.getFirst().contains("%"), toAlice.getFirst());
        } finally {
            server.stop();
        }
    }

    @Test
    void aChangedValueSendsNewTextAndNothingIsSentWhileNothingChanges(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "<white>%player_name%</white> <red>❤ %player_health%</red>"
            """);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            Set<Integer> plate = PlatePackets.plateIds(server.receivedPackets("Bob"), alice);
            // The <white> and <red> tags don't appear because texts serializes components to plain
            // text.
            assertEquals(List.of("Alice ❤ 20"), PlatePackets.texts(server.receivedPackets("Bob"), plate),
                String.join("\n", server.received("Bob")));

            // Cleared first, so an empty result means nothing was sent during these 60 ticks.
            server.clearReceived();
            server.tick(60);
            assertEquals(List.of(), PlatePackets.texts(server.receivedPackets("Bob"), plate));

            server.console("health Alice 15");
            server.tick(20);
            // A single entry: the changed health is sent once, not repeated.
            assertEquals(List.of("Alice ❤ 15"), PlatePackets.texts(server.receivedPackets("Bob"), plate));
        } finally {
            server.stop();
        }
    }
}
