/*
 * start writes a grupos.yml with three groups and boots the server: default, vip at priority 5,
 * and staff at 10 behind a permission and a gamemode condition. The tests change permissions,
 * gamemode and health from the console, then read the last plate text a viewer received through
 * text. They check that the highest-priority group a player may use wins, and that a failing group
 * condition gives an empty plate rather than a lower group. They also check that line conditions
 * and inline {if:} branches follow the player's health.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: grupos.yml groups chosen by permission and priority, group and line conditions, inline {if:} tags. */
class GroupsAndConditionsTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    private static CraftServer start(Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        // default sets no permission, staff names grupo.staff, and the tests reach vip by granting
        // axodisplay.group.vip.
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
                    - text: "herido %player_health%"
                      condition: "health < 20"
                    - text: "roto"
                      condition: "health <"
                    - "estado: {if:health >= 20}sano{else}tocado{/if}"
              vip:
                priority: 5
                lines:
                  java:
                    - "VIP %player_name%"
              staff:
                priority: 10
                permission: grupo.staff
                condition: "gamemode != 'CREATIVE'"
                lines:
                  java:
                    - "STAFF %player_name%"
            """);
        return CraftServer.start(directory, PLUGIN);
    }

    @Test
    void theHighestGroupThePlayerMayUseIsShownWhileItsConditionHolds(@TempDir Path directory) throws Exception {
        CraftServer server = start(directory);
        try {
            Player alice = server.join("Alice");
            Player carol = server.join("Carol");
            server.join("Bob");
            server.console("perm Alice grupo.staff true");
            server.console("perm Alice axodisplay.group.vip true");
            server.console("perm Carol axodisplay.group.vip true");
            server.tick(20);
            // Alice holds both permissions and staff at 10 outranks vip at 5. Carol holds only
            // vip.
            assertEquals("STAFF Alice", text(server, "Bob", alice), String.join("\n", server.received("Bob")));
            assertEquals("VIP Carol", text(server, "Bob", carol));

            server.console("gamemode Alice creative");
            server.tick(20);
            // In creative the condition gamemode != 'CREATIVE' fails and the plate text is empty
            // instead of showing the vip or default lines. Switching back to survival restores it.
            assertEquals("", text(server, "Bob", alice));
            server.console("gamemode Alice survival");
            server.tick(20);
            assertEquals("STAFF Alice", text(server, "Bob", alice));
        } finally {
            server.stop();
        }
    }

    @Test
    void aLineWhoseConditionIsFalseOrInvalidIsAbsentAndInlineTagsPickTheirBranch(@TempDir Path directory)
            throws Exception {
        CraftServer server = start(directory);
        try {
            server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(20);
            // At full health 20 the "health < 20" line is absent. The broken "health <" line is
            // logged with its path (index 2 of the java list) and treated as false. {if:health >=
            // 20} picks sano.
            assertEquals("Bob\nestado: sano", text(server, "Alice", bob), String.join("\n", server.received("Alice")));
            assertTrue(server.output().stream().anyMatch(line -> line.contains(
                "Condición inválida en grupos.yml (groups.default.lines.java[2].condition); se evaluará como falsa.")));

            server.console("health Bob 12");
            server.tick(20);
            // At 12 health, 12 < 20 shows "herido 12", and the inline tag takes the else branch,
            // giving tocado.
            assertEquals("Bob\nherido 12\nestado: tocado", text(server, "Alice", bob));
        } finally {
            server.stop();
        }
    }

    /** The last plate text the viewer was sent for the target. */
    private static Object text(CraftServer server, String viewer, Player target) {
        // The plate's lines arrive joined by "\n" in a single text value, as the two- and
        // three-line expectations show.
        return PlatePackets.last(server.receivedPackets(viewer), target, "text");
    }
}
