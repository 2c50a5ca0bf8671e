// Stand-in for CraftBukkit's CraftScoreboard: an in-memory set of teams.
package org.bukkit.craftbukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class CraftScoreboard implements Scoreboard {
    private final Map<String, CraftTeam> teams = new LinkedHashMap<>();

    @Override
    public synchronized Set<Team> getTeams() { return new LinkedHashSet<>(teams.values()); }

    /**
     * A null name gives null in this stub, unlike Bukkit, which throws IllegalArgumentException.
     */
    @Override
    public synchronized Team getTeam(String name) { return teams.get(name); }

    @Override
    public synchronized Team registerNewTeam(String name) {
        if (name == null || teams.containsKey(name)) throw new IllegalArgumentException("El equipo ya existe: " + name);
        CraftTeam team = new CraftTeam(this, name);
        teams.put(name, team);
        return team;
    }

    synchronized void unregister(CraftTeam team) { teams.remove(team.getName(), team); }

    /** Takes the entry out of every team but the given one. */
    synchronized void claimEntry(CraftTeam owner, String entry) {
        for (CraftTeam team : teams.values()) {
            if (team != owner) team.dropEntry(entry);
        }
    }

    @Override
    public synchronized String toString() { return "CraftScoreboard" + teams.values(); }
}
