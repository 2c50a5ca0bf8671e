// Stand-in for CraftBukkit's CraftScoreboardManager: one main scoreboard plus new empty ones on request.
package org.bukkit.craftbukkit.scoreboard;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.ScoreboardManager;

public class CraftScoreboardManager implements ScoreboardManager {
    private final CraftScoreboard mainScoreboard = new CraftScoreboard();

    @Override
    public CraftScoreboard getMainScoreboard() { return mainScoreboard; }

    @Override
    public Scoreboard getNewScoreboard() { return new CraftScoreboard(); }
}
