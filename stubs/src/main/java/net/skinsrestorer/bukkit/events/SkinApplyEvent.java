// Stand-in for SkinsRestorer's Bukkit event net.skinsrestorer.bukkit.events.SkinApplyEvent: fired
// on the main thread before a player's skin is applied; only the members AxoDisplay calls.
package net.skinsrestorer.bukkit.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SkinApplyEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;

    public SkinApplyEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
