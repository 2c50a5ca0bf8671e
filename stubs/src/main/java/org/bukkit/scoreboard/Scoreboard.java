// Stand-in for Bukkit's org.bukkit.scoreboard.Scoreboard: only its teams. Implemented by CraftScoreboard.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Scoreboard {
    /** Snapshot of the registered teams. */
    Set<Team> getTeams();

    /** Null when no team has that name. */
    Team getTeam(String name);

    /** IllegalArgumentException when the name is taken. */
    Team registerNewTeam(String name);
}
