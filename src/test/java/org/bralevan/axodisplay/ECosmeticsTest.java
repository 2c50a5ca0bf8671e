/*
 * Starts the server with the two plugins named in withStandIn registered. It then equips and
 * removes a hat on Alice through console lines and reads the translation y that Bob last received
 * for her plate: 0.2 bare, 0.2 + 0.35 with the corona hat, and 0.2 again after removal.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 30, ECosmetics part: a cosmetic equipped through the ECosmetics stand-in (read through PlaceholderAPI) lifts the plate. */
class ECosmeticsTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void anEquippedHatRaisesThePlateByItsTypeOffsetUntilTakenOff(@TempDir Path directory) {
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN)
            .withStandIn(CraftServer.standIn("PlaceholderAPI")).withStandIn(CraftServer.standIn("ECosmetics")));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(20);
            assertEquals(0.2f, lift(server.receivedPackets("Bob"), alice));

            server.console("cosmetic Alice hat corona");
            server.tick(20);
            // The hat lifts the plate by a further 0.35. The 1e-6 tolerance absorbs float rounding
            // in 0.2f + 0.35f, while the bare checks compare exactly.
            assertEquals(0.2f + 0.35f, lift(server.receivedPackets("Bob"), alice), 1e-6f, String.join("\n", server.received("Bob")));

            server.console("cosmetic Alice hat none");
            server.tick(20);
            assertEquals(0.2f, lift(server.receivedPackets("Bob"), alice));
        } finally {
            server.stop();
        }
    }

    private static float lift(List<Object> packets, Player target) {
        // last picks the newest translation Bob got for the target, so packets from before a
        // change do not affect the reading.
        return ((Vector3f) PlatePackets.last(packets, target, "translation")).y();
    }
}
