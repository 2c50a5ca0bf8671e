// Stand-in for CraftBukkit's CraftPlayer: a simulated player around a stand-in ServerPlayer. The Bukkit
// members read mutable state that the stand-in server sets through the plain setters below; a
// simulated player never sprints or flies, has no ping, statistics or scoreboard of its own. Chat goes
// to a message sink (by default printed as "[<name> <- chat] <text>"), plug-in messages to a second
// sink (by default printed as "[<name> <- plugin-message] <channel> (<n> bytes)").
package org.bukkit.craftbukkit.entity;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.pointer.Pointers;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.craftbukkit.CraftWorld;
import org.bukkit.craftbukkit.attribute.CraftAttributeInstance;
import org.bukkit.craftbukkit.inventory.CraftPlayerInventory;
import org.bukkit.entity.Player;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class CraftPlayer extends CraftEntity implements Player {
    private static final double EYE_HEIGHT = 1.62D;
    private static final double SNEAKING_EYE_HEIGHT = 1.27D;

    private final String name;
    private final CraftAttributeInstance maxHealth = new CraftAttributeInstance(Attribute.MAX_HEALTH, 20D);
    private final CraftPlayerInventory inventory = new CraftPlayerInventory();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> potionEffects = new ConcurrentHashMap<>();
    private final Set<String> listeningPluginChannels = ConcurrentHashMap.newKeySet();
    private volatile Location location;
    private volatile double health = 20D;
    private volatile boolean sneaking;
    private volatile boolean invisible;
    private volatile boolean dead;
    private volatile boolean online = true;
    private volatile boolean op;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile Consumer<String> messageSink;
    private volatile BiConsumer<String, byte[]> pluginMessageSink;

    /** Spawns at 0, 64, 0 in the given world; sets the handle's UUID. */
    public CraftPlayer(ServerPlayer handle, CraftWorld world, String name, UUID uuid) {
        super(handle);
        handle.setUUID(uuid);
        this.name = name;
        this.messageSink = text -> System.out.println("[" + name + " <- chat] " + text);
        this.pluginMessageSink = (channel, bytes) ->
                System.out.println("[" + name + " <- plugin-message] " + channel + " (" + bytes.length + " bytes)");
        setLocation(new Location(world, 0D, 64D, 0D));
    }

    @Override
    public ServerPlayer getHandle() { return (ServerPlayer) entity; }

    // ---- Bukkit members ----

    @Override
    public String getName() { return name; }

    @Override
    @Deprecated
    public String getDisplayName() { return name; }

    @Override
    public Location getLocation() { return location.clone(); }

    @Override
    public World getWorld() { return location.getWorld(); }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0D, sneaking ? SNEAKING_EYE_HEIGHT : EYE_HEIGHT, 0D);
    }

    @Override
    public boolean isOnline() { return online; }

    @Override
    public Player getPlayer() { return online ? this : null; }

    @Override
    public boolean isValid() { return online && !dead; }

    @Override
    public boolean isDead() { return dead; }

    @Override
    public double getHealth() { return health; }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) { return attribute == Attribute.MAX_HEALTH ? maxHealth : null; }

    @Override
    public int getPing() { return 0; }

    @Override
    public GameMode getGameMode() { return gameMode; }

    @Override
    public boolean isSneaking() { return sneaking; }

    @Override
    public boolean isSprinting() { return false; }

    @Override
    public boolean isFlying() { return false; }

    @Override
    public boolean isInvisible() { return invisible; }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) { return potionEffects.containsKey(type); }

    @Override
    public int getStatistic(Statistic statistic) { return 0; }

    @Override
    public CraftPlayerInventory getInventory() { return inventory; }

    @Override
    public Scoreboard getScoreboard() { return Bukkit.getScoreboardManager().getMainScoreboard(); }

    @Override
    public boolean isOp() { return op; }

    /**
     * A value set for this player wins; otherwise the default of the node a plug-in declared,
     * evaluated for this player's op status; otherwise op status.
     */
    @Override
    public boolean hasPermission(String node) {
        Boolean explicit = permissions.get(node);
        if (explicit != null) return explicit;
        Permission declared = Bukkit.getPluginManager().getPermission(node);
        return declared != null ? declared.getDefault().getValue(isOp()) : isOp();
    }

    @Override
    public void sendMessage(String message) { messageSink.accept(message); }

    @Override
    public Set<String> getListeningPluginChannels() { return Set.copyOf(listeningPluginChannels); }

    /** Throws when the plug-in did not register the outgoing channel; dropped if the client does not listen on it. */
    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        if (!Bukkit.getMessenger().isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Canal saliente no registrado: " + channel);
        }
        if (listeningPluginChannels.contains(channel)) pluginMessageSink.accept(channel, message.clone());
    }

    /** Identity UUID and name, so MiniMessage resolvers can tell who the audience is. */
    @Override
    public Pointers pointers() {
        return Pointers.builder().withStatic(Identity.UUID, getUniqueId()).withStatic(Identity.NAME, name).build();
    }

    // ---- state the stand-in server sets ----

    /** Also moves the handle. */
    public void setLocation(Location location) {
        this.location = location.clone();
        getHandle().setPos(location.getX(), location.getY(), location.getZ());
    }

    public void setHealth(double health) { this.health = health; }

    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }

    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    public void setDead(boolean dead) { this.dead = dead; }

    public void setOnline(boolean online) { this.online = online; }

    public void setOp(boolean op) { this.op = op; }

    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }

    /** Null removes the player's own value, so the declared default applies again. */
    public void setPermission(String node, Boolean value) {
        if (value == null) permissions.remove(node);
        else permissions.put(node, value);
    }

    public void addPotionEffect(PotionEffect effect) { potionEffects.put(effect.getType(), effect); }

    public void removePotionEffect(PotionEffectType type) { potionEffects.remove(type); }

    /** The active effect of that type, or null (Bukkit's LivingEntity#getPotionEffect). */
    public PotionEffect getPotionEffect(PotionEffectType type) { return potionEffects.get(type); }

    public void addListeningPluginChannel(String channel) { listeningPluginChannels.add(channel); }

    public void setMessageSink(Consumer<String> messageSink) { this.messageSink = messageSink; }

    public void setPluginMessageSink(BiConsumer<String, byte[]> pluginMessageSink) { this.pluginMessageSink = pluginMessageSink; }

    @Override
    public String toString() { return "CraftPlayer{name=" + name + ",id=" + getEntityId() + "}"; }
}
