/*
 * Checks how plates differ for Bedrock viewers. start writes a grupos.yml with a default group
 * plus the given YAML, then boots CraftServer with a plugin registered under the given name. Steve
 * joins with the true flag and is reported as Bedrock, while Alice joins as a Java player, so each
 * one sees the other's plate. Assertions read the packets each viewer received through
 * PlatePackets and check line choice, height, debug output and which display kinds are sent.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.world.entity.EntityType;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 25 and job 6's Bedrock part: Bedrock players through the floodgate and Geyser-Spigot stand-ins. */
class BedrockTest {

    /**
     * Compiled plugin classes and resources, loaded as the AxoDisplay plugin under test.
     */
    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void bedrockViewersGetBedrockLinesAndSettingsAndDebugSaysBedrock(@TempDir Path directory) throws Exception {
        // Each test registers a different plugin name, "floodgate" here and "Geyser-Spigot" in the
        // other, so each name is checked on its own as making a viewer Bedrock.
        CraftServer server = start(directory, "floodgate", """
                lines:
                  java:
                    - "%player_name% Java"
                  bedrock:
                    - "%player_name% Bedrock"
            """);
        try {
            Player alice = server.join("Alice");
            Player steve = server.players().join("Steve", true);
            server.tick(40);
            List<Object> toSteve = server.receivedPackets("Steve");
            List<Object> toAlice = server.receivedPackets("Alice");
            // The Bedrock viewer gets the bedrock line list with the target's name filled in. The
            // translation y also differs: 0.25 for the Bedrock viewer against 0.2 for the Java
            // one. The third argument is the failure message, built from the viewer's received
            // lines.
            assertEquals("Alice Bedrock", PlatePackets.last(toSteve, alice, "text"), String.join("\n", server.received("Steve")));
            assertEquals(0.25f, ((Vector3f) PlatePackets.last(toSteve, alice, "translation")).y());
            assertEquals("Steve Java", PlatePackets.last(toAlice, steve, "text"), String.join("\n", server.received("Alice")));
            assertEquals(0.2f, ((Vector3f) PlatePackets.last(toAlice, steve, "translation")).y());

            // Debug runs for both players, so the output must hold one Bedrock platform line and
            // one Java line. contains matches whole lines, including the "[console] " prefix.
            server.console("ad debug Steve");
            server.console("ad debug Alice");
            List<String> output = server.output();
            assertTrue(output.contains("[console] Plataforma: Bedrock (Geyser/Floodgate)"), String.join("\n", output));
            assertTrue(output.contains("[console] Plataforma: Java Edition"));
        } finally {
            server.stop();
        }
    }

    @Test
    void bedrockViewersGetTextLayersOnly(@TempDir Path directory) throws Exception {
        // Three display groups are added, one each of TEXT, ITEM and BLOCK, as layers beside the
        // name plate.
        CraftServer server = start(directory, "Geyser-Spigot", """
                lines:
                  java:
                    - "%player_name%"
                displayGroups:
                  rotulo:
                    type: TEXT
                    lines:
                      java:
                        - "capa"
                  icono:
                    type: ITEM
                    material: DIAMOND
                  bloque:
                    type: BLOCK
                    material: STONE
            """);
        try {
            Player alice = server.join("Alice");
            Player steve = server.players().join("Steve", true);
            server.tick(20);
            // The Bedrock viewer gets only the two text displays, the name plate and the TEXT
            // layer. The Java viewer gets all four displays.
            assertEquals(Map.of(EntityType.TEXT_DISPLAY, 2L), kinds(server.receivedPackets("Steve"), alice));
            assertEquals(Map.of(EntityType.TEXT_DISPLAY, 2L, EntityType.ITEM_DISPLAY, 1L, EntityType.BLOCK_DISPLAY, 1L),
                kinds(server.receivedPackets("Alice"), steve));
        } finally {
            server.stop();
        }
    }

    /** How many displays of each type the viewer was sent riding the target. */
    private static Map<EntityType<?>, Long> kinds(List<Object> packets, Player target) {
        // The values of PlatePackets.mounted are entity types. Grouping them by themselves and
        // counting gives, for example, {TEXT_DISPLAY=2} for two text displays.
        return PlatePackets.mounted(packets, target).values().stream()
            .collect(Collectors.groupingBy(type -> type, Collectors.counting()));
    }

    private static CraftServer start(Path directory, String standIn, String group) throws Exception {
        // The data folder must exist before CraftServer.start, so that the plugin loads the
        // grupos.yml written here.
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        // The group text has a four-space indent, which puts its keys (lines, displayGroups) under
        // default next to priority. config-version 2 is the version ConfigMigrationTest expects
        // after migration.
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
            """ + group);
        // withStandIn registers the named plugin on the server alongside AxoDisplay before it
        // starts.
        return CraftServer.start(CraftServer.Options.of(directory, PLUGIN).withStandIn(CraftServer.standIn(standIn)));
    }
}
