// Stand-in for CraftBukkit's CraftTeam: entries and options of one team; unusable once unregistered.
package org.bukkit.craftbukkit.scoreboard;

import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.scoreboard.Team;

public class CraftTeam implements Team {
    private final CraftScoreboard board;
    private final String name;
    private final Set<String> entries = new LinkedHashSet<>();
    private final Map<Option, OptionStatus> options = new EnumMap<>(Option.class);
    private boolean registered = true;

    CraftTeam(CraftScoreboard board, String name) {
        this.board = board;
        this.name = name;
    }

    private void checkRegistered() {
        if (!registered) throw new IllegalStateException("El equipo " + name + " ya no está registrado");
    }

    /**
     * Answers even after unregister in this stub, unlike CraftBukkit, which throws
     * IllegalStateException.
     */
    @Override
    public String getName() {
        return name;
    }

    @Override
    public Set<String> getEntries() {
        synchronized (board) {
            checkRegistered();
            return new LinkedHashSet<>(entries);
        }
    }

    @Override
    public boolean hasEntry(String entry) {
        synchronized (board) {
            checkRegistered();
            return entries.contains(entry);
        }
    }

    /**
     * A null entry is accepted in this stub, unlike Bukkit, which throws IllegalArgumentException;
     * hasEntry and removeEntry also accept null here.
     */
    @Override
    public void addEntry(String entry) {
        synchronized (board) {
            checkRegistered();
            board.claimEntry(this, entry);
            entries.add(entry);
        }
    }

    @Override
    public boolean removeEntry(String entry) {
        synchronized (board) {
            checkRegistered();
            return entries.remove(entry);
        }
    }

    void dropEntry(String entry) { entries.remove(entry); }

    @Override
    public OptionStatus getOption(Option option) {
        synchronized (board) {
            checkRegistered();
            return options.getOrDefault(option, OptionStatus.ALWAYS);
        }
    }

    @Override
    public void setOption(Option option, OptionStatus status) {
        synchronized (board) {
            checkRegistered();
            options.put(option, status);
        }
    }

    @Override
    public void unregister() {
        synchronized (board) {
            checkRegistered();
            registered = false;
            board.unregister(this);
        }
    }

    @Override
    public String toString() {
        synchronized (board) {
            return "Team{" + name + " entries=" + entries + " options=" + options + "}";
        }
    }
}
