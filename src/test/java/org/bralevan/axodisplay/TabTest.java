/*
 * With an extra plug-in registered by name, the players' vanilla name tags are hidden through that
 * plug-in, as its log lines show, and the hiding team axodisplay_hide is not created on the main
 * scoreboard. When Bob quits, the plug-in logs his name tag as visible again.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 28: with TAB present the vanilla name tag is hidden and shown by TAB, not by the team. */
class TabTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void tabHidesTheNameTagsInsteadOfTheTeamAndShowsThemOnQuit(@TempDir Path directory) {
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN).withStandIn(CraftServer.standIn("TAB")));
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            List<String> output = server.output();
            assertTrue(output.contains("[TAB] Nametag de Alice oculto") && output.contains("[TAB] Nametag de Bob oculto"),
                String.join("\n", output));
            // A missing team shows the scoreboard route was not taken.
            assertNull(Bukkit.getScoreboardManager().getMainScoreboard().getTeam("axodisplay_hide"));

            server.console("quit Bob");
            // Checked right after the quit with no ticks, so the visible line must be logged
            // during the quit itself.
            assertTrue(server.output().contains("[TAB] Nametag de Bob visible"), String.join("\n", server.output()));
        } finally {
            server.stop();
        }
    }
}
