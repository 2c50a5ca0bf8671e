// Stand-in for Bukkit's org.bukkit.event.entity.PlayerDeathEvent: fired when a player dies.
package org.bukkit.event.entity;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * This class extends EntityEvent directly, so it has none of the drops, experience or death
 * message of Bukkit's PlayerDeathEvent, which is an EntityDeathEvent.
 */
public class PlayerDeathEvent extends EntityEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerDeathEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
