/*
 * Starts a server whose group has a name line plus four displayGroups layers: TEXT, ITEM, a BLOCK
 * behind a health condition, and one of type SPHERE. It then checks which entities Bob's client is
 * told ride Alice. SPHERE must be skipped with a console warning, so the first mount holds three
 * entities. Dropping Alice's health to 10 adds the block display as second passenger for both
 * viewers. Raising it to 20 again removes only that block entity and brings back the first mount
 * unchanged.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 6: displayGroups layers of each type riding the player in one mount; a layer condition adds and removes it. */
class LayersTest {

    @Test
    void eachLayerTypeRidesInTheSameMountAndAConditionalLayerComesAndGoes(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
                displayGroups:
                  rango:
                    type: TEXT
                    offset:
                      y: 0.6
                    lines:
                      java:
                        - "Rango"
                  espada:
                    type: ITEM
                    platform: JAVA
                    material: DIAMOND_SWORD
                  bloque:
                    type: BLOCK
                    platform: JAVA
                    material: "oak_stairs[facing=east]"
                    condition: "health < 20"
                  esfera:
                    type: SPHERE
            """);
        // grupos.yml is written before the start, so the plugin reads these layers when it loads.
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(20);
            List<Object> toBob = server.receivedPackets("Bob");
            // The last SetPassengers for Alice gives the mount. The types are compared in this
            // order, and index 2 must be the "Rango" layer, as the text check below asserts.
            List<Integer> mount = PlatePackets.passengers(toBob, alice);
            assertEquals(List.of("text_display", "item_display", "text_display"), types(toBob, mount),
                String.join("\n", server.received("Bob")));
            assertTrue(server.output().stream().anyMatch(line -> line.contains(
                "Tipo de display desconocido ('SPHERE') en displayGroups.esfera.type; capa omitida.")));
            assertEquals("Rango", PlatePackets.values(toBob, Set.of(mount.get(2)), "text").getLast());

            // Health 10 meets "health < 20", so the block layer becomes due.
            server.console("health Alice 10");
            server.tick(20);
            int blockId = -1;
            // Alice is checked as a viewer of her own mount too, so the block layer must reach
            // both clients.
            for (String viewer : List.of("Bob", "Alice")) {
                List<Object> packets = server.receivedPackets(viewer);
                List<Integer> withBlock = PlatePackets.passengers(packets, alice);
                assertEquals(List.of("text_display", "block_display", "item_display", "text_display"),
                    types(packets, withBlock), viewer + "\n" + String.join("\n", server.received(viewer)));
                // The loop leaves Alice's block id here. The removal check below expects that same
                // id for Bob, so both viewers must share the block entity's id.
                blockId = withBlock.get(1);
            }

            // Cleared so the checks below see only packets sent after health returns to 20.
            server.clearReceived();
            server.console("health Alice 20");
            server.tick(20);
            for (String viewer : List.of("Bob", "Alice")) {
                List<Object> packets = server.receivedPackets(viewer);
                // Exactly one RemoveEntities packet holding only the block id, so no other layer
                // is despawned or rebuilt.
                assertEquals(List.of(List.of(blockId)), packets.stream()
                    .filter(packet -> packet instanceof ClientboundRemoveEntitiesPacket)
                    .map(packet -> List.copyOf(((ClientboundRemoveEntitiesPacket) packet).getEntityIds())).toList(),
                    viewer + "\n" + String.join("\n", server.received(viewer)));
                // The restored mount must equal Bob's first mount: the same ids in the same order.
                assertEquals(mount, PlatePackets.passengers(packets, alice));
            }
        } finally {
            server.stop();
        }
    }

    /** The entity type spawned for each id of the mount, in mount order. */
    private static List<String> types(List<Object> packets, List<Integer> mount) {
        // Maps each id to the type of the AddEntity packet that spawned it. A later spawn of the
        // same id wins, and an id never spawned comes out as null.
        Map<Integer, String> spawned = new HashMap<>();
        for (Object packet : packets) {
            if (packet instanceof ClientboundAddEntityPacket add) spawned.put(add.getId(), add.getType().toString());
        }
        return mount.stream().map(spawned::get).toList();
    }
}
