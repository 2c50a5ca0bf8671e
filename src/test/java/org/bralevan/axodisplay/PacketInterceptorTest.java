/*
 * Writes vanilla packets about Alice straight into Bob's connection, with no tracking event, and
 * checks what his packet log then holds. An empty SetPassengers for Alice must come out carrying
 * her one plate id. A RemoveEntities for Alice must also remove the plate. A fresh player
 * AddEntity for Alice must lead, within four ticks, to the same plate ids being mounted again.
 */
package org.bralevan.axodisplay;

import static org.bralevan.axodisplay.PlatePackets.configure;
import static org.bralevan.axodisplay.PlatePackets.passengers;
import static org.bralevan.axodisplay.PlatePackets.plateIds;
import static org.bralevan.axodisplay.PlatePackets.removed;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 20: vanilla packets about Alice written into Bob's channel (as the server would, without any
 * tracking event) pass the interceptor: her plate stays mounted, goes with her and comes back.
 */
class PacketInterceptorTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void vanillaPassengerAndRemovalPacketsCarryThePlateAndItComesBackWithTheEntity(@TempDir Path directory) throws Exception {
        configure(directory, """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
            """);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            CraftPlayer alice = server.join("Alice");
            CraftPlayer bob = server.join("Bob");
            server.tick(10);
            Set<Integer> plate = plateIds(server.receivedPackets("Bob"), alice);
            // One text display, since the group has a single line.
            assertEquals(1, plate.size(), String.join("\n", server.received("Bob")));

            server.clearReceived();
            // Sent with no passengers, so the plate id in the result can only have been added to
            // this packet on its way to Bob.
            send(bob, new ClientboundSetPassengersPacket(alice.getEntityId(), new int[0]));
            // Copying the one-element set gives a list; with one id the order can't differ.
            assertEquals(List.copyOf(plate), passengers(server.receivedPackets("Bob"), alice));

            send(bob, new ClientboundRemoveEntitiesPacket(alice.getEntityId()));
            // Expected removal: the plate ids plus Alice's own entity id.
            Set<Integer> gone = new HashSet<>(plate);
            gone.add(alice.getEntityId());
            assertEquals(gone, removed(server.receivedPackets("Bob")));

            server.clearReceived();
            // A player spawn with Alice's own entity id and uuid, as when she comes back into
            // Bob's view.
            send(bob, new ClientboundAddEntityPacket(alice.getEntityId(), alice.getUniqueId(), 0, 64, 0, 0, 0,
                EntityType.PLAYER, 0, Vec3.ZERO, 0));
            server.tick(4);
            // The same ids as before, so the plate is mounted again rather than rebuilt with new
            // entities.
            assertEquals(plate, plateIds(server.receivedPackets("Bob"), alice), String.join("\n", server.received("Bob")));
        } finally {
            server.stop();
        }
    }

    /** Writes a packet into the player's channel, as the server's own connection does. */
    private static void send(CraftPlayer player, Packet<?> packet) {
        player.getHandle().connection.send(packet);
    }
}
