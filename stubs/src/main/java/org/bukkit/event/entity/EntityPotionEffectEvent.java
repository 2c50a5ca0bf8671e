// Stand-in for Bukkit's org.bukkit.event.entity.EntityPotionEffectEvent: fired before a potion
// effect is added to, changed on or removed from an entity.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.potion.PotionEffect;

public class EntityPotionEffectEvent extends EntityEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();

    private final PotionEffect oldEffect;
    private final PotionEffect newEffect;
    private boolean cancelled;

    /** oldEffect is null when the effect is added, newEffect is null when it is removed. */
    public EntityPotionEffectEvent(Entity entity, PotionEffect oldEffect, PotionEffect newEffect) {
        super(entity);
        this.oldEffect = oldEffect;
        this.newEffect = newEffect;
    }

    public PotionEffect getOldEffect() {
        return oldEffect;
    }

    public PotionEffect getNewEffect() {
        return newEffect;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
