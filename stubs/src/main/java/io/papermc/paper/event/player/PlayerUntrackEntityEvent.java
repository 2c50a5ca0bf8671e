// Stand-in for Paper's io.papermc.paper.event.player.PlayerUntrackEntityEvent: fired when an entity
// stops being tracked by a player.
package io.papermc.paper.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerEvent;

/**
 * Non-cancellable player event holding the entity no longer tracked, with one static handler list.
 */
public class PlayerUntrackEntityEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final Entity entity;

    public PlayerUntrackEntityEvent(Player player, Entity entity) {
        super(player);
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
