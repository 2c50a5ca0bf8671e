// Stand-in for Bukkit's org.bukkit.event.player.PlayerShowEntityEvent: a plug-in showed a hidden entity to a player again.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class PlayerShowEntityEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;

    public PlayerShowEntityEvent(Player who, Entity entity) {
        super(who);
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
