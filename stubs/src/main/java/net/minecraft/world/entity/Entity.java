// Stand-in for Minecraft's net.minecraft.world.entity.Entity: id from the one global counter (players and
// displays alike), UUID, position, metadata (slot 0: shared flags byte, 0x40 = glowing) and the
// CraftBukkit wrapper.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.level.Level;

import org.bukkit.craftbukkit.entity.CraftEntity;

public abstract class Entity {
    public static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final EntityDataAccessor<Byte> DATA_SHARED_FLAGS = new EntityDataAccessor<>(0, EntityDataSerializers.BYTE, "flags");
    /**
     * A bit mask here, where vanilla's FLAG_GLOWING is the bit index 6.
     */
    public static final int FLAG_GLOWING = 0x40;

    private final int id = ENTITY_COUNTER.incrementAndGet();
    private final EntityType<?> type;
    private final Level level;
    protected final SynchedEntityData entityData = new SynchedEntityData();
    private volatile UUID uuid = UUID.randomUUID();
    private volatile double x;
    private volatile double y;
    private volatile double z;
    private CraftEntity bukkitEntity;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        // Only slot 0 is defined; vanilla Entity also defines slots 1-7 (air, custom name, name
        // visible, silent, no gravity, pose, frozen ticks).
        entityData.define(DATA_SHARED_FLAGS, (byte) 0);
    }

    public int getId() { return id; }

    public EntityType<?> getType() { return type; }

    public Level level() { return level; }

    public UUID getUUID() { return uuid; }

    public void setUUID(UUID uuid) { this.uuid = uuid; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }

    public double getY() { return y; }

    public double getZ() { return z; }

    public SynchedEntityData getEntityData() { return entityData; }

    /**
     * Takes a mask, where vanilla takes a bit index and tests 1 << index.
     */
    public boolean getSharedFlag(int mask) { return (entityData.get(DATA_SHARED_FLAGS) & mask) != 0; }

    public void setSharedFlag(int mask, boolean on) {
        byte flags = entityData.get(DATA_SHARED_FLAGS);
        entityData.set(DATA_SHARED_FLAGS, (byte) (on ? flags | mask : flags & ~mask));
    }

    public synchronized CraftEntity getBukkitEntity() {
        if (bukkitEntity == null) bukkitEntity = createBukkitEntity();
        return bukkitEntity;
    }

    /** Called by CraftEntity's constructor so the wrapper and its handle point at each other. */
    public synchronized void setBukkitEntity(CraftEntity bukkitEntity) { this.bukkitEntity = bukkitEntity; }

    protected abstract CraftEntity createBukkitEntity();
}
