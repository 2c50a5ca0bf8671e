// Stand-in for Bukkit's org.bukkit.scoreboard.ScoreboardManager. Implemented by CraftScoreboardManager.
package org.bukkit.scoreboard;

public interface ScoreboardManager {
    Scoreboard getMainScoreboard();

    Scoreboard getNewScoreboard();
}
