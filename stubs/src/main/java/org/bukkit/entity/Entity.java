// Stand-in for Bukkit's org.bukkit.entity.Entity: only the members AxoDisplay calls (getTrackedBy is
// Paper's, reached by reflection, as is Paper's getScheduler()).
package org.bukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.metadata.Metadatable;

public interface Entity extends Metadatable {
    int getEntityId();

    UUID getUniqueId();

    Location getLocation();

    World getWorld();

    boolean isValid();

    boolean isDead();

    List<Entity> getPassengers();

    void setGlowing(boolean glowing);

    void setCustomNameVisible(boolean visible);

    /** Players whose clients currently track this entity. */
    Set<Player> getTrackedBy();

    /** Paper's scheduler that follows this entity. */
    io.papermc.paper.threadedregions.scheduler.EntityScheduler getScheduler();
}
