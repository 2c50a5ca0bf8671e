/*
 * Starts the server with four extra plug-ins registered by name, then checks the plate packets
 * Alice and Bob receive through a cinematic for Alice, a skin change and a disguise. The display
 * mounted on each player is captured first. A cinematic must remove both, and its end must mount
 * the same ids again. Each appearance change must remove the current plate and mount a new id,
 * which becomes the reference for the next change. A console command first marks Bob as a Feather
 * client, after which only the zoom mod may stay enabled for him.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.digitalingot.feather.serverapi.api.FeatherAPI;
import net.digitalingot.feather.serverapi.api.model.FeatherMod;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 31: plates rebuilt after a skin or disguise change, plates hidden during a cinematic,
 * Feather's nametags mod turned off.
 */
class SkinsDisguisesClientsTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void skinOrDisguiseRebuildsThePlateCinematicHidesPlatesFeatherNametagsTurnedOff(@TempDir Path directory) {
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN)
            .withStandIn(CraftServer.standIn("SkinsRestorer"))
            .withStandIn(CraftServer.standIn("LibsDisguises"))
            .withStandIn(CraftServer.standIn("Typewriter"))
            .withStandIn(CraftServer.standIn("FeatherServerAPI")));
        try {
            Player alice = server.join("Alice");
            Player bob = server.join("Bob");
            server.console("feather Bob");
            server.tick(50);
            // join waits for the mods future; after 50 ticks the enabled set must be exactly zoom.
            assertEquals(List.of(new FeatherMod("zoom")),
                List.copyOf(FeatherAPI.getPlayerService().getPlayer(bob.getUniqueId()).getEnabledMods().join()));

            int shown = plateOn(server.receivedPackets("Bob"), alice);
            int bobPlate = plateOn(server.receivedPackets("Alice"), bob);
            // During a cinematic nobody sees Alice's plate and she sees none (at the next recheck,
            // within 100 ticks); at its end both come back.
            server.clearReceived();
            server.console("cinematic Alice start");
            // 120 ticks leave a margin past the longest recheck wait.
            server.tick(120);
            assertTrue(PlatePackets.removed(server.receivedPackets("Bob")).contains(shown), String.join("\n", server.received("Bob")));
            assertTrue(PlatePackets.removed(server.receivedPackets("Alice")).contains(bobPlate), String.join("\n", server.received("Alice")));
            server.clearReceived();
            server.console("cinematic Alice end");
            server.tick(120);
            // Ending the cinematic mounts the same display ids again rather than new ones.
            assertEquals(shown, plateOn(server.receivedPackets("Bob"), alice));
            assertEquals(bobPlate, plateOn(server.receivedPackets("Alice"), bob));

            for (String change : List.of("skin Alice", "disguise Alice on")) {
                // An effectively final copy for the lambda below. shown is then moved to the new
                // plate, so the disguise step is compared with the plate the skin step produced.
                int plate = shown;
                server.clearReceived();
                server.console(change);
                server.tick(5);
                List<Object> packets = server.receivedPackets("Bob");
                shown = plateOn(packets, alice);
                assertTrue(packets.stream().anyMatch(packet -> packet instanceof ClientboundRemoveEntitiesPacket remove
                    && remove.getEntityIds().contains(plate)), change + ": " + server.received("Bob"));
                // A new id proves the plate was rebuilt rather than only updated.
                assertNotEquals(plate, shown, change);
            }
        } finally {
            server.stop();
        }
    }

    /** The display last mounted on the player. */
    private static int plateOn(List<Object> packets, Player player) {
        // Fails with NoSuchElementException when the packets hold no passengers for the player.
        return PlatePackets.passengers(packets, player).getFirst();
    }
}
