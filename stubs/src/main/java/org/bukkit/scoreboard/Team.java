// Stand-in for Bukkit's org.bukkit.scoreboard.Team: entries and options. An entry belongs to at most one
// team of a scoreboard. Implemented by CraftTeam.
package org.bukkit.scoreboard;

import java.util.Set;

public interface Team {
    String getName();

    /** Snapshot of the entries. */
    Set<String> getEntries();

    boolean hasEntry(String entry);

    /** Moves the entry here from any other team of the same scoreboard. */
    void addEntry(String entry);

    boolean removeEntry(String entry);

    OptionStatus getOption(Option option);

    void setOption(Option option, OptionStatus status);

    void unregister();

    enum Option {
        NAME_TAG_VISIBILITY, DEATH_MESSAGE_VISIBILITY, COLLISION_RULE
    }

    enum OptionStatus {
        ALWAYS, NEVER, FOR_OTHER_TEAMS, FOR_OWN_TEAM
    }
}
