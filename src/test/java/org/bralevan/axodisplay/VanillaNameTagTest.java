/*
 * Runs the built plug-in from target/classes on a CraftServer test server. It checks that joining
 * players are put into the axodisplay_hide team, whose name-tag visibility is NEVER, but a player
 * who is already on another team stays there. It then checks that a player who quits leaves the
 * hiding team, and that stopping the server leaves the team empty.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 21: with hide-vanilla-nametag the team axodisplay_hide holds the players, until they quit or the plug-in stops. */
class VanillaNameTagTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void playersAreHeldByTheHidingTeamUntilTheyQuitOrThePluginStops(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        Scoreboard board = server.getScoreboardManager().getMainScoreboard();
        Team red = board.registerNewTeam("red");
        red.addEntry("Carol");
        Team hide;
        try {
            server.join("Alice");
            server.join("Bob");
            server.join("Carol");
            server.tick(10);
            hide = board.getTeam("axodisplay_hide");
            assertEquals(Set.of("Alice", "Bob"), hide.getEntries());
            assertEquals(Team.OptionStatus.NEVER, hide.getOption(Team.Option.NAME_TAG_VISIBILITY));
            // A player already in another team stays there.
            assertEquals(Set.of("Carol"), red.getEntries());

            server.console("quit Alice");
            server.tick(2);
            assertEquals(Set.of("Bob"), hide.getEntries());
        } finally {
            server.stop();
        }
        // hide was read inside the try, so it is never null here. This checks that stopping the
        // plug-in empties the team's entries.
        assertEquals(Set.of(), hide.getEntries());
    }
}
