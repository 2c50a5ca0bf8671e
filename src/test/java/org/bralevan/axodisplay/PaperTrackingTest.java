package org.bralevan.axodisplay;

import static org.bralevan.axodisplay.PlatePackets.configure;
import static org.bralevan.axodisplay.PlatePackets.plateIds;
import static org.bralevan.axodisplay.PlatePackets.removed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 19: Paper's track / untrack events alone (interceptor off) show Bob's plate to Alice after he
 * comes into range and remove it when he leaves it.
 */
class PaperTrackingTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void thePlateFollowsTrackingInAndOutOfRange(@TempDir Path directory) throws Exception {
        configure(directory, """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
            """, "netty-interceptor: true", "netty-interceptor: false");
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(10);
            Set<Integer> plate = plateIds(server.receivedPackets("Alice"), bob);
            assertEquals(1, plate.size(), String.join("\n", server.received("Alice")));

            // Straight up and down, so no chunk is crossed and only the track events act.
            server.clearReceived();
            server.console("move Bob 0 300 0");
            server.tick(1);
            assertTrue(removed(server.receivedPackets("Alice")).containsAll(plate), String.join("\n", server.received("Alice")));

            // Tracked again: the show waits one tick, then the plate is spawned and mounted.
            server.clearReceived();
            server.console("move Bob 0 70 0");
            assertEquals(Set.of(), plateIds(server.receivedPackets("Alice"), bob));
            server.tick(1);
            assertEquals(plate, plateIds(server.receivedPackets("Alice"), bob), String.join("\n", server.received("Alice")));
        } finally {
            server.stop();
        }
    }
}
