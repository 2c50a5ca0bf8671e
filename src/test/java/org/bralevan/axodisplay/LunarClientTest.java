/*
 * Checks how a Lunar Client player is told to hide other players' name tags. Alice registers the
 * lunar:apollo channel before Bob joins. With the Apollo-Bukkit plug-in loaded, the test reads the
 * console lines that plug-in prints for calls made to it. Without it, the test reads the JSON
 * messages Alice is sent on apollo:json. Both ways, Bob's tag must be hidden for Alice after he
 * joins and reset after he quits.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 29: Lunar Client players get the name tags hidden, through Apollo or through JSON on apollo:json. */
class LunarClientTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void apolloIsAskedToHideTheNameTagAndToResetItOnQuit(@TempDir Path directory) {
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN)
            .withStandIn(CraftServer.standIn("Apollo-Bukkit")));
        try {
            server.join("Alice");
            // Registered before Bob joins, so his arrival already finds Alice as a Lunar Client
            // viewer.
            server.console("channel Alice lunar:apollo");
            server.join("Bob");
            server.tick(10);
            List<String> output = server.output();
            assertTrue(output.contains("[Apollo-Bukkit] Alice <- ModSetting nametag.enabled=false")
                && output.contains("[Apollo-Bukkit] Alice <- overrideNametag Bob lines=[\"\"] visibility=HIDDEN"),
                String.join("\n", output));

            server.console("quit Bob");
            // No tick runs between the quit and this check, so the reset must be requested while
            // the quit itself is handled.
            assertTrue(server.output().contains("[Apollo-Bukkit] Alice <- resetNametag Bob"), String.join("\n", server.output()));
        } finally {
            server.stop();
        }
    }

    @Test
    void withoutApolloALunarClientReceivesTheHideAndResetAsJson(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.console("channel Alice lunar:apollo apollo:json");
            Player bob = server.join("Bob");
            server.tick(10);
            // Bob is matched by the high64 field of player_uuid, written as an unsigned decimal.
            // Long.toUnsignedString makes a negative half match that text form.
            String bobId = "\"player_uuid\":{\"high64\":\"" + Long.toUnsignedString(bob.getUniqueId().getMostSignificantBits()) + "\"";
            assertTrue(received(server, "Alice", "nametag.v1.OverrideNametagMessage", bobId), String.join("\n", server.received("Alice")));

            server.console("quit Bob");
            // Unlike the Apollo case, one tick runs before the reset message is looked for.
            server.tick(1);
            assertTrue(received(server, "Alice", "nametag.v1.ResetNametagMessage", bobId), String.join("\n", server.received("Alice")));
        } finally {
            server.stop();
        }
    }

    private static boolean received(CraftServer server, String player, String type, String target) {
        // A line counts only if it was sent to that player on apollo:json, opens a JSON object,
        // names the message type under the lunarclient.apollo type URL, and contains the target
        // text.
        return server.received(player).stream().anyMatch(line -> line.startsWith("[" + player + " <- apollo:json] {")
            && line.contains("\"type.googleapis.com/lunarclient.apollo." + type + "\"") && line.contains(target));
    }
}
