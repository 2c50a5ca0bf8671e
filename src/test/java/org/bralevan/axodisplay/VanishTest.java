package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 26: a player vanished through a vanish plug-in loses the plate for the others, and gets it back. */
class VanishTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void essentialsVanishHidesThePlateFromOthersUntilUnvanished(@TempDir Path directory) {
        CraftServer server = start(directory, "Essentials");
        try {
            server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(10);
            // The keys are the ids of the plate entities mounted on Bob, as seen in Alice's
            // packets. If there are none, the message dumps everything she received.
            Set<Integer> plate = PlatePackets.mounted(server.receivedPackets("Alice"), bob).keySet();
            assertFalse(plate.isEmpty(), String.join("\n", server.received("Alice")));

            // Clearing first means the remove packet, and later the remount, must come from the
            // vanish command that follows and not from the join.
            server.clearReceived();
            server.console("vanish Bob on");
            tickUntil(server, () -> removed(server.receivedPackets("Alice"), plate));
            assertTrue(removed(server.receivedPackets("Alice"), plate), String.join("\n", server.received("Alice")));

            server.clearReceived();
            server.console("vanish Bob off");
            tickUntil(server, () -> !PlatePackets.mounted(server.receivedPackets("Alice"), bob).isEmpty());
            assertFalse(PlatePackets.mounted(server.receivedPackets("Alice"), bob).isEmpty(), String.join("\n", server.received("Alice")));
        } finally {
            server.stop();
        }
    }

    /** The other plug-ins are reached by other lookups: each must report the player vanished. */
    @Test
    void superVanishAndCmiAreAskedToo(@TempDir Path directory) {
        for (String standIn : List.of("SuperVanish", "CMI")) {
            CraftServer server = start(directory.resolve(standIn), standIn);
            try {
                server.join("Bob");
                server.console("vanish Bob on");
                server.console("ad debug Bob");
                List<String> output = server.output();
                // CMI is asked through its own hook and SuperVanish through the vanish API, so the
                // expected debug line differs.
                String hook = standIn.equals("CMI") ? "cmi-hook=true" : "vanishapi-hook=true";
                assertTrue(output.contains("[console] [Vanish] vanish-state=true") && output.contains("[console] [Vanish] " + hook),
                    standIn + ":\n" + String.join("\n", output));
            } finally {
                server.stop();
            }
        }
    }

    private static CraftServer start(Path directory, String standIn) {
        return CraftServer.start(CraftServer.Options.of(directory, PLUGIN).withStandIn(CraftServer.standIn(standIn)));
    }

    /**
     * VanishHook keeps each answer for 0.5 s of wall-clock time and each player is reconciled every
     * 100 ticks, so this ticks until the check holds, for at most 10 s.
     */
    private static void tickUntil(CraftServer server, BooleanSupplier done) {
        // This is ten seconds in nanoseconds; nanoTime is monotonic, so clock changes do not move
        // the deadline. The check runs before each 20-tick step, so a check that already holds
        // ticks nothing. On timeout the loop just returns, and the caller's assertion reports the
        // failure.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) server.tick(20);
    }

    private static boolean removed(List<Object> packets, Set<Integer> displays) {
        // True when some packet is a remove-entities packet whose id list shares at least one id
        // with the plate's displays.
        return packets.stream().anyMatch(packet -> packet instanceof ClientboundRemoveEntitiesPacket remove
            && remove.getEntityIds().intStream().anyMatch(displays::contains));
    }
}
