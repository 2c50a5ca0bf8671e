// Stand-in for LibsDisguises' me.libraryaddict.disguise.events.DisguiseEvent: fired on the main
// thread when an entity is disguised; only the members AxoDisplay calls.
package me.libraryaddict.disguise.events;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class DisguiseEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Entity entity;

    public DisguiseEvent(Entity entity) {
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
