// Stand-in for LibsDisguises' me.libraryaddict.disguise.events.UndisguiseEvent: fired on the main
// thread when an entity's disguise is taken off; only the members AxoDisplay calls.
package me.libraryaddict.disguise.events;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class UndisguiseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;

    public UndisguiseEvent(Entity entity) {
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
