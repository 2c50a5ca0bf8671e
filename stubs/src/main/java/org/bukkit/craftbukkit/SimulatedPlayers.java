// Stand-in of the Paper server's player list and entity tracker: the simulated players of the
// stand-in server. Each one has an EmbeddedChannel whose pipeline holds, first, the "wire" that prints
// and keeps every packet leaving it, and a "packet_handler" (the plug-in puts its interceptor in
// front of it), reached through CraftPlayer handle -> connection -> connection -> channel. The
// tracker lets players in one world within view distance x 16 blocks see each other: vanilla
// AddEntity / RemoveEntities of the player entity into the viewer's channel and Paper's
// PlayerTrackEntityEvent / PlayerUntrackEntityEvent.
package org.bukkit.craftbukkit;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.util.ReferenceCountUtil;
import io.papermc.paper.event.player.PlayerTrackEntityEvent;
import io.papermc.paper.event.player.PlayerUntrackEntityEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.event.entity.EntityPotionEffectEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRegisterChannelEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public final class SimulatedPlayers {
    /** A packet (or chat line) a player received, and the line printed for it. */
    private record Received(Object packet, String line) {
    }

    private final CraftServer server;
    /** Online players by lower-case name, in join order; changed on the main thread. */
    private final Map<String, CraftPlayer> online = new LinkedHashMap<>();
    private final Map<UUID, EmbeddedChannel> channels = new ConcurrentHashMap<>();
    private final Set<UUID> bedrock = ConcurrentHashMap.newKeySet();
    private final Map<String, List<Received>> received = new ConcurrentHashMap<>();

    SimulatedPlayers(CraftServer server) {
        this.server = server;
    }

    // ---- join and quit ----

    /**
     * Connects a player at the main world's spawn (0, 64, 0) with an offline-mode UUID, fires
     * PlayerJoinEvent and updates tracking. bedrock only marks the player for a Floodgate stand-in.
     */
    public CraftPlayer join(String name, boolean bedrockClient) {
        if (find(name) != null) throw new IllegalArgumentException(name + " ya está conectado");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        CraftWorld world = server.getMainWorld();
        EmbeddedChannel channel = new EmbeddedChannel();
        channel.pipeline().addLast("wire", new Wire(name));
        channel.pipeline().addLast("packet_handler", new ChannelInboundHandlerAdapter());
        ServerPlayer handle = new ServerPlayer(world.getHandle(), uuid);
        new ServerGamePacketListenerImpl(new Connection(channel), handle);
        CraftPlayer player = new CraftPlayer(handle, world, name, uuid);
        player.setMessageSink(text -> {
            for (String line : CraftServer.stripColors(text).split("\n", -1)) record(name, null, "[" + name + " <- chat] " + line);
        });
        player.setPluginMessageSink((channelName, bytes) ->
            record(name, null, "[" + name + " <- " + channelName + "] " + new String(bytes, StandardCharsets.UTF_8)));
        if (bedrockClient) bedrock.add(uuid);
        channels.put(uuid, channel);
        synchronized (online) {
            online.put(name.toLowerCase(Locale.ROOT), player);
        }
        server.getLogger().info(name + " se unió al juego (entidad " + player.getEntityId() + ", mundo "
            + world.getName() + (bedrockClient ? ", Bedrock" : "") + ")");
        server.getPluginManager().callEvent(new PlayerJoinEvent(player));
        updateTracking();
        return player;
    }

    /**
     * Fires PlayerQuitEvent, ends every tracking pair of the player (packets only to the players who
     * stay), then closes its channel.
     */
    public void quit(CraftPlayer player) {
        server.getPluginManager().callEvent(new PlayerQuitEvent(player));
        EmbeddedChannel channel = channels.remove(player.getUniqueId());
        untrackAll(player);
        synchronized (online) {
            online.remove(player.getName().toLowerCase(Locale.ROOT));
        }
        player.setOnline(false);
        if (channel != null) channel.close();
        bedrock.remove(player.getUniqueId());
        server.getLogger().info(player.getName() + " salió del juego");
    }

    /** At stop, after the plug-ins are disabled: no events, the channels just close. */
    void disconnectAll() {
        for (CraftPlayer player : online()) {
            player.setOnline(false);
            EmbeddedChannel channel = channels.remove(player.getUniqueId());
            if (channel != null) channel.close();
        }
        synchronized (online) {
            online.clear();
        }
    }

    // ---- what the simulated clients do ----

    /** PlayerMoveEvent, then the move (to the event's destination) unless cancelled. */
    public void move(CraftPlayer player, double x, double y, double z) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), x, y, z, from.getYaw(), from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        player.setLocation(event.getTo());
        updateTracking();
    }

    /**
     * PlayerTeleportEvent (cause COMMAND); unless cancelled the player moves, and when the world
     * changed its tracking pairs end first and PlayerChangedWorldEvent follows.
     */
    public void teleport(CraftPlayer player, double x, double y, double z, World world) {
        Location from = player.getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(player, from,
            new Location(world, x, y, z, from.getYaw(), from.getPitch()), PlayerTeleportEvent.TeleportCause.COMMAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Location to = event.getTo();
        boolean worldChanged = !to.getWorld().getUID().equals(from.getWorld().getUID());
        if (worldChanged) untrackAll(player);
        player.setLocation(to);
        if (worldChanged) server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from.getWorld()));
        updateTracking();
    }

    public void sneak(CraftPlayer player, boolean sneaking) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(player, sneaking);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setSneaking(sneaking);
    }

    public void gameMode(CraftPlayer player, GameMode mode) {
        if (player.getGameMode() == mode) return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(player, mode);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) player.setGameMode(mode);
    }

    /** Health 0, dead, PlayerDeathEvent. The body stays tracked until respawn. */
    public void kill(CraftPlayer player) {
        if (player.isDead()) return;
        player.setHealth(0D);
        player.setDead(true);
        server.getPluginManager().callEvent(new PlayerDeathEvent(player));
    }

    /**
     * A respawned player is a new entity to the others' clients: its pairs end, it comes back at the
     * main world's spawn with full health, PlayerRespawnEvent fires, then tracking starts again.
     */
    public void respawn(CraftPlayer player) {
        if (!player.isDead()) return;
        World from = player.getWorld();
        untrackAll(player);
        player.setDead(false);
        player.setHealth(player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue());
        player.setLocation(new Location(server.getMainWorld(), 0D, 64D, 0D));
        server.getPluginManager().callEvent(new PlayerRespawnEvent(player));
        if (!from.getUID().equals(player.getWorld().getUID())) {
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(player, from));
        }
        updateTracking();
    }

    /** EntityPotionEffectEvent; unless cancelled an endless invisibility effect is added or removed. */
    public void invisibility(CraftPlayer player, boolean on) {
        PotionEffectType type = PotionEffectType.INVISIBILITY;
        PotionEffect old = player.getPotionEffect(type);
        if (on == (old != null)) return;
        PotionEffect added = on ? new PotionEffect(type, -1, 0) : null;
        EntityPotionEffectEvent event = new EntityPotionEffectEvent(player, old, added);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        if (on) player.addPotionEffect(added);
        else player.removePotionEffect(type);
        player.setInvisible(on);
    }

    /**
     * The client announces the plug-in channels it listens on: all are added, then
     * PlayerRegisterChannelEvent fires for each.
     */
    public void registerChannels(CraftPlayer player, List<String> channels) {
        channels.forEach(player::addListeningPluginChannel);
        for (String channel : channels) server.getPluginManager().callEvent(new PlayerRegisterChannelEvent(player, channel));
    }

    /** Health between 0 and the maximum; 0 kills. */
    public void health(CraftPlayer player, double health) {
        double max = player.getAttribute(org.bukkit.attribute.Attribute.MAX_HEALTH).getValue();
        player.setHealth(Math.max(0D, Math.min(max, health)));
        if (player.getHealth() <= 0D) kill(player);
    }

    // ---- tracking ----

    /** After each tick: channel tasks, then tracking. */
    void afterTick() {
        for (EmbeddedChannel channel : channels.values()) channel.runPendingTasks();
        updateTracking();
    }

    /** Starts the pairs that came into range and ends those that left it. */
    public void updateTracking() {
        List<CraftPlayer> players = online();
        for (CraftPlayer target : players) {
            for (CraftPlayer viewer : players) {
                if (viewer == target) continue;
                boolean tracked = target.getTrackedBy().contains(viewer);
                boolean inRange = inRange(viewer, target);
                if (inRange && !tracked) startTracking(viewer, target);
                else if (!inRange && tracked) stopTracking(viewer, target);
            }
        }
    }

    private boolean inRange(CraftPlayer viewer, CraftPlayer target) {
        if (!viewer.isOnline() || !target.isOnline()) return false;
        Location a = viewer.getLocation();
        Location b = target.getLocation();
        if (!a.getWorld().getUID().equals(b.getWorld().getUID())) return false;
        double range = server.getViewDistance() * 16D;
        double dx = a.getX() - b.getX();
        double dy = a.getY() - b.getY();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dy * dy + dz * dz <= range * range;
    }

    /** PlayerTrackEntityEvent first; unless cancelled, the viewer's client gets the player entity. */
    private void startTracking(CraftPlayer viewer, CraftPlayer target) {
        PlayerTrackEntityEvent event = new PlayerTrackEntityEvent(viewer, target);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        target.addTrackedBy(viewer);
        Location at = target.getLocation();
        send(viewer, new ClientboundAddEntityPacket(target.getEntityId(), target.getUniqueId(), at.getX(), at.getY(),
            at.getZ(), at.getPitch(), at.getYaw(), EntityType.PLAYER, 0, Vec3.ZERO, at.getYaw()));
        List<Entity> passengers = target.getPassengers();
        if (!passengers.isEmpty()) {
            send(viewer, new ClientboundSetPassengersPacket(target.getEntityId(),
                passengers.stream().mapToInt(Entity::getEntityId).toArray()));
        }
    }

    private void stopTracking(CraftPlayer viewer, CraftPlayer target) {
        target.removeTrackedBy(viewer);
        send(viewer, new ClientboundRemoveEntitiesPacket(target.getEntityId()));
        server.getPluginManager().callEvent(new PlayerUntrackEntityEvent(viewer, target));
    }

    /** Ends every pair the player is in, as viewer or as target. */
    private void untrackAll(CraftPlayer player) {
        for (CraftPlayer other : online()) {
            if (other == player) continue;
            if (player.getTrackedBy().contains(other)) stopTracking(other, player);
            if (other.getTrackedBy().contains(player)) stopTracking(player, other);
        }
    }

    /** Writes a packet through the player's pipeline, as the server's own connection does; not to one leaving. */
    private void send(CraftPlayer player, net.minecraft.network.protocol.Packet<?> packet) {
        if (player.isOnline() && channels.containsKey(player.getUniqueId())) player.getHandle().connection.send(packet);
    }

    // ---- look-ups and what was received ----

    public List<CraftPlayer> online() {
        synchronized (online) {
            return List.copyOf(online.values());
        }
    }

    /** The online player of that name (any case), or null. */
    public CraftPlayer find(String name) {
        synchronized (online) {
            return online.get(name.toLowerCase(Locale.ROOT));
        }
    }

    /** The online player of that name, for a console line; unknown names are refused. */
    public CraftPlayer named(String name) {
        CraftPlayer player = find(name);
        if (player == null) throw new IllegalArgumentException("No hay ningún jugador conectado llamado " + name);
        return player;
    }

    public boolean isBedrock(UUID player) {
        return bedrock.contains(player);
    }

    List<String> received(String name) {
        List<Received> list = received.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
        synchronized (list) {
            return list.stream().map(Received::line).toList();
        }
    }

    List<Object> receivedPackets(String name) {
        List<Received> list = received.getOrDefault(name.toLowerCase(Locale.ROOT), List.of());
        synchronized (list) {
            return list.stream().map(Received::packet).filter(packet -> packet != null).toList();
        }
    }

    void clearReceived() {
        for (List<Received> list : received.values()) {
            synchronized (list) {
                list.clear();
            }
        }
    }

    private void record(String name, Object packet, String line) {
        if (server.keepsOutput()) {
            List<Received> list = received.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new ArrayList<>());
            synchronized (list) {
                list.add(new Received(packet, line));
            }
        }
        server.print(line);
    }

    /** One readable line per packet; component text as plain text on one line. */
    static String describe(Object packet) {
        if (packet instanceof ClientboundSetEntityDataPacket data) {
            StringBuilder line = new StringBuilder("SetEntityData id=").append(data.id());
            for (SynchedEntityData.DataValue<?> value : data.packedItems()) {
                line.append(' ');
                if (value.value() instanceof Component text) {
                    String plain = PlainTextComponentSerializer.plainText().serialize(text);
                    line.append(value.name()).append("=\"").append(plain.replace("\n", "\\n")).append('"');
                } else {
                    line.append(value);
                }
            }
            return line.toString();
        }
        return packet instanceof net.minecraft.network.protocol.Packet<?> ? packet.toString() : packet.getClass().getSimpleName();
    }

    /** The end of the pipeline: prints and keeps each packet that leaves, instead of a socket. */
    private final class Wire extends ChannelOutboundHandlerAdapter {
        private final String name;

        Wire(String name) {
            this.name = name;
        }

        @Override
        public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
            try {
                record(name, msg, "[" + name + " <- packet] " + describe(msg));
            } finally {
                ReferenceCountUtil.release(msg);
            }
            promise.trySuccess();
        }
    }
}
