// Stand-in for CraftBukkit's CraftEntity: the Bukkit view of an NMS entity. Besides the Bukkit members it
// keeps the state the stand-in server drives: passengers, the players tracking it and the
// custom-name-visible flag; nothing in it sets metadata. Entities built by AxoDisplay are never added
// to a world, so they are not valid.
package org.bukkit.craftbukkit.entity;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerLevel;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;

public abstract class CraftEntity implements Entity {
    protected final net.minecraft.world.entity.Entity entity;
    private final List<Entity> passengers = new CopyOnWriteArrayList<>();
    private final Set<Player> trackedBy = ConcurrentHashMap.newKeySet();
    private volatile boolean customNameVisible;

    protected CraftEntity(net.minecraft.world.entity.Entity entity) {
        this.entity = entity;
        entity.setBukkitEntity(this);
    }

    public net.minecraft.world.entity.Entity getHandle() { return entity; }

    @Override
    public int getEntityId() { return entity.getId(); }

    @Override
    public UUID getUniqueId() { return entity.getUUID(); }

    @Override
    public Location getLocation() { return new Location(getWorld(), entity.getX(), entity.getY(), entity.getZ()); }

    @Override
    public World getWorld() { return ((ServerLevel) entity.level()).getWorld(); }

    @Override
    public boolean isValid() { return false; }

    @Override
    public boolean isDead() { return false; }

    @Override
    public List<Entity> getPassengers() { return List.copyOf(passengers); }

    /** Stand-in state only: the server sends the matching SetPassengers itself. */
    public boolean addPassenger(Entity passenger) {
        if (passenger == this || passengers.contains(passenger)) return false;
        return passengers.add(passenger);
    }

    public boolean removePassenger(Entity passenger) { return passengers.remove(passenger); }

    @Override
    public void setGlowing(boolean glowing) { entity.setSharedFlag(net.minecraft.world.entity.Entity.FLAG_GLOWING, glowing); }

    public boolean isCustomNameVisible() { return customNameVisible; }

    @Override
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }

    @Override
    public Set<Player> getTrackedBy() { return Set.copyOf(trackedBy); }

    @Override
    public io.papermc.paper.threadedregions.scheduler.EntityScheduler getScheduler() {
        return ((org.bukkit.craftbukkit.CraftServer) org.bukkit.Bukkit.getServer()).regionScheduler().forEntity(this);
    }

    /** Stand-in state: the server records which players' clients track this entity. */
    public void addTrackedBy(Player viewer) { trackedBy.add(viewer); }

    public void removeTrackedBy(Player viewer) { trackedBy.remove(viewer); }

    @Override
    public List<MetadataValue> getMetadata(String key) { return List.of(); }

    @Override
    public boolean hasMetadata(String key) { return false; }

    @Override
    public String toString() { return getClass().getSimpleName() + "{id=" + getEntityId() + "}"; }
}
