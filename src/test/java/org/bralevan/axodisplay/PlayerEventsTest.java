/*
 * Follows what Bob sees of Alice's plate through a series of console commands, with show-self off
 * and a name-only group. The first test runs death, respawn, a teleport, a trip to the nether and
 * back. Each step must remove the plate ids of the step before and mount a new set of ids, with
 * none after death or in the nether. The second test checks that sneaking blanks the text and then
 * restores it. Spectator mode and invisibility must remove the plate, and the same ids must come
 * back when they end.
 */
package org.bralevan.axodisplay;

import static org.bralevan.axodisplay.PlatePackets.configure;
import static org.bralevan.axodisplay.PlatePackets.plateIds;
import static org.bralevan.axodisplay.PlatePackets.removed;
import static org.bralevan.axodisplay.PlatePackets.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: what Bob sees of Alice's plate as she dies, respawns, teleports, changes world, sneaks, turns spectator or invisible. */
class PlayerEventsTest {

    private static final Path PLUGIN = Path.of("target", "classes");
    /**
     * One name-only group shared by both tests.
     */
    private static final String GRUPOS = """
        config-version: 2
        groups:
          default:
            priority: 0
            lines:
              java:
                - "%player_name%"
        """;

    @Test
    void deathHidesThePlateAndRespawnTeleportAndWorldChangeRebuildIt(@TempDir Path directory) throws Exception {
        configure(directory, GRUPOS);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            Set<Integer> plate = plateIds(server.receivedPackets("Bob"), alice);
            assertEquals(1, plate.size(), String.join("\n", server.received("Bob")));

            // Order matters: each step starts from the plate the previous step left, and respawn
            // follows the kill.
            for (String line : List.of("kill Alice", "respawn Alice", "tp Alice 20 64 0", "tp Alice 0 64 0 nether",
                    "tp Alice 0 64 0 world")) {
                server.clearReceived();
                server.console(line);
                server.tick(5);
                List<Object> packets = server.receivedPackets("Bob");
                // After kill and the nether, no plate exists, so an empty set skips the removal
                // check.
                assertTrue(plate.isEmpty() || removed(packets).containsAll(plate), line + "\n" + server.received("Bob"));
                Set<Integer> rebuilt = plateIds(packets, alice);
                // Death and the other world leave no plate; the rest mount a new display.
                assertEquals(line.startsWith("kill") || line.endsWith("nether") ? 0 : 1, rebuilt.size(), line);
                // A rebuilt plate must use new entity ids, never those of the plate it replaced.
                assertTrue(Collections.disjoint(plate, rebuilt), line);
                // Carried into the next step as the plate that must be removed.
                plate = rebuilt;
            }
        } finally {
            server.stop();
        }
    }

    @Test
    void sneakingSpectatorAndInvisibilityHideThePlateUntilTheyEnd(@TempDir Path directory) throws Exception {
        configure(directory, GRUPOS);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            Set<Integer> plate = plateIds(server.receivedPackets("Bob"), alice);

            server.clearReceived();
            server.console("sneak Alice on");
            server.tick(3);
            server.console("sneak Alice off");
            server.tick(3);
            // Sneaking keeps the plate but sends an empty text, then sends the name again when
            // sneaking ends.
            assertEquals(List.of("", "Alice"), texts(server.receivedPackets("Bob"), plate));

            for (String[] change : new String[][] {{"gamemode Alice spectator", "gamemode Alice survival"},
                    {"effect Alice invisibility on", "effect Alice invisibility off"}}) {
                server.clearReceived();
                server.console(change[0]);
                server.tick(3);
                assertTrue(removed(server.receivedPackets("Bob")).containsAll(plate), change[0] + server.received("Bob"));
                server.clearReceived();
                server.console(change[1]);
                server.tick(5);
                // When the state is undone the same ids are mounted again, unlike the rebuilds
                // after death or a teleport.
                assertEquals(plate, plateIds(server.receivedPackets("Bob"), alice), change[1] + server.received("Bob"));
            }
        } finally {
            server.stop();
        }
    }
}
