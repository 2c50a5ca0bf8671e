/*
 * Adds a duplex handler named axodisplay_interceptor to each player's Netty pipeline, so every
 * outbound write to that player passes through handleOutgoingPacket. Set-passengers packets get
 * display entity ids merged in. Remove-entities packets for a tracked display's vehicle are
 * extended with the display's own ids, and the pair is marked for a later reshow. When that
 * vehicle's add-entity packet later reaches the same viewer, the display is shown again. The three
 * maps are shared between the server thread and channel event loops, hence the concurrent
 * collections. The manager starts in the shut-down state, so start() must be called before inject
 * does anything.
 */
package org.bralevan.axodisplay.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bralevan.axodisplay.display.DisplayManager;
import org.bralevan.axodisplay.hook.BedrockHook;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.packet.PacketUtils;
import org.bralevan.axodisplay.packet.PassengerPacketManager;
import org.bralevan.axodisplay.tracking.ViewerTracker;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Safety-net interceptor operating at the Netty channel level.
 */
public final class NettyPipelineManager {

    /**
     * A viewer and vehicle pair recorded when a remove packet hid a tracked display's vehicle; the
     * matching add-entity packet consumes it.
     */
    private record ReshowKey(UUID viewer, int vehicleId) {}

    private static final String HANDLER_NAME = "axodisplay_interceptor";
    private final DisplayManager displayManager;
    private final PassengerPacketManager passengerPacketManager;
    private final BedrockHook bedrockHook;
    private final Logger logger;

    /**
     * Guards against scheduling two injections for one player; the entry is claimed before the
     * channel is known and dropped again on any failure.
     */
    private final Map<UUID, Boolean> injectedPlayers = new ConcurrentHashMap<>();

    /**
     * The channel the live handler belongs to. write only rewrites packets when its channel is
     * this one, so a handler left on an older channel passes packets through unchanged.
     */
    private final Map<UUID, Channel> playerChannels = new ConcurrentHashMap<>();

    /**
     * Starts true, so inject is a no-op until start() is called.
     */
    private volatile boolean shuttingDown = true;

    private final Set<ReshowKey> pendingReshow = ConcurrentHashMap.newKeySet();

    public NettyPipelineManager(DisplayManager displayManager, BedrockHook bedrockHook, Logger logger) {
        this.displayManager = displayManager;
        this.passengerPacketManager = displayManager.getPassengerPacketManager();
        this.bedrockHook = bedrockHook;
        this.logger = logger;
    }

    /**
     * Passenger state is cleared only when coming from the shut-down state, including the first
     * start, so calling start() again while running keeps it.
     */
    public void start() {
        if (this.shuttingDown) {
            this.passengerPacketManager.clear();
        }
        this.shuttingDown = false;
    }

    public void inject(Player player) {
        if (player == null || !player.isOnline() || this.shuttingDown) return;

        final UUID uuid = player.getUniqueId();
        // Runs before the duplicate check, so the player's entity id mapping is refreshed even
        // when the handler is already in place.
        this.passengerPacketManager.registerPlayer(uuid, player.getEntityId());
        if (this.injectedPlayers.putIfAbsent(uuid, Boolean.TRUE) != null) return;

        Channel channel = PacketUtils.getNettyChannel(player);
        if (channel == null) {
            this.injectedPlayers.remove(uuid);
            return;
        }

        this.playerChannels.put(uuid, channel);

        // Runs on the channel's event loop, possibly later, so it checks again for shutdown and a
        // closed channel before touching the pipeline.
        Runnable task = () -> {
            try {
                if (shuttingDown || !channel.isOpen()) {
                    injectedPlayers.remove(uuid);
                    playerChannels.remove(uuid, channel);
                    return;
                }

                // Netty rejects a second handler with the same name, so any existing one is
                // removed first.
                if (channel.pipeline().get(HANDLER_NAME) != null) {
                    channel.pipeline().remove(HANDLER_NAME);
                }

                String targetHandler = channel.pipeline().get("packet_handler") != null ? "packet_handler" : null;

                ChannelDuplexHandler interceptor = new ChannelDuplexHandler() {
                    @Override
                    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                        Object outgoing = playerChannels.get(uuid) == ctx.channel()
                                ? handleOutgoingPacket(uuid, msg)
                                : msg;
                        super.write(ctx, outgoing, promise);
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
                        // The two-argument remove only succeeds if this is still the player's
                        // current channel, so an old channel closing cannot wipe state that
                        // belongs to a newer one.
                        if (playerChannels.remove(uuid, ctx.channel())) {
                            injectedPlayers.remove(uuid);
                            passengerPacketManager.forgetViewer(uuid);
                            pendingReshow.removeIf(k -> k.viewer().equals(uuid));
                        }
                        super.channelInactive(ctx);
                    }
                };

                if (targetHandler != null) {
                    channel.pipeline().addBefore(targetHandler, HANDLER_NAME, interceptor);
                } else {
                    channel.pipeline().addLast(HANDLER_NAME, interceptor);
                }
            } catch (Exception e) {
                injectedPlayers.remove(uuid);
                playerChannels.remove(uuid);
                if (this.logger != null) {
                    this.logger.fine("[AxoDisplay] No se pudo inyectar handler Netty para "
                            + player.getName() + ": " + e.getMessage());
                }
            }
        };

        if (channel.eventLoop().inEventLoop()) {
            task.run();
        } else {
            channel.eventLoop().execute(task);
        }
    }

    /**
     * Passenger state and pending reshows are dropped at once. Handler removal runs on the event
     * loop and uses a fresh channel lookup if none was stored.
     */
    public void remove(Player player) {
        if (player == null) return;

        UUID uuid = player.getUniqueId();
        this.passengerPacketManager.forgetPlayer(uuid);
        this.pendingReshow.removeIf(k -> k.viewer().equals(uuid));
        this.injectedPlayers.remove(uuid);

        Channel channel = this.playerChannels.remove(uuid);
        if (channel == null) {
            channel = PacketUtils.getNettyChannel(player);
        }

        if (channel != null && channel.isOpen()) {
            Channel finalChannel = channel;
            Runnable task = () -> {
                try {
                    if (finalChannel.pipeline().get(HANDLER_NAME) != null) {
                        finalChannel.pipeline().remove(HANDLER_NAME);
                    }
                } catch (Exception ignored) {}
            };

            if (finalChannel.eventLoop().inEventLoop()) {
                task.run();
            } else {
                finalChannel.eventLoop().execute(task);
            }
        }
    }

    /**
     * Each packet takes at most one branch. Add-entity packets are only observed and always
     * forwarded unchanged.
     */
    private Object handleOutgoingPacket(UUID viewerUuid, Object msg) {
        if (this.shuttingDown || msg == null) return msg;

        if (PacketUtils.isSetPassengersPacket(msg)) {
            return decoratePassengerPacket(viewerUuid, msg);
        }

        if (PacketUtils.isRemoveEntitiesPacket(msg)) {
            return handleRemoveEntitiesPacket(viewerUuid, msg);
        }

        if (PacketUtils.isAddEntityPacket(msg)) {
            handleAddEntityPacket(viewerUuid, msg);
        }

        return msg;
    }

    /**
     * For each removed vehicle of a display the viewer is tracking, appends the display's entity
     * ids that are not already listed. For example, removing [50] where vehicle 50 carries
     * displays 101 and 102 sends [50, 101, 102]. Any error forwards the original packet.
     */
    private Object handleRemoveEntitiesPacket(UUID viewerUuid, Object msg) {
        try {
            int[] removedIds = PacketUtils.getRemovedEntityIds(msg);
            if (removedIds == null || removedIds.length == 0) {
                return msg;
            }

            ViewerTracker tracker = this.displayManager.getTrackingManager().getViewerTracker();
            int[] extra = new int[0];
            for (int removedId : removedIds) {
                PlayerDisplay display = this.displayManager.getDisplayByVehicleId(removedId);
                if (display == null || !tracker.isViewing(viewerUuid, display.getOwnerUuid())) {
                    continue;
                }

                for (int displayId : display.getAllEntityIds()) {
                    if (!contains(removedIds, displayId) && !contains(extra, displayId)) {
                        // Grows by one slot per new id; the check above keeps ids shared between
                        // displays from being added twice.
                        extra = Arrays.copyOf(extra, extra.length + 1);
                        extra[extra.length - 1] = displayId;
                    }
                }

                this.passengerPacketManager.forgetVehicle(viewerUuid, removedId);
                this.displayManager.getTrackingManager().onViewerLostVehicle(viewerUuid, removedId);
                // The vehicle is forgotten for this viewer now and shown again once its add packet
                // reaches them.
                this.pendingReshow.add(new ReshowKey(viewerUuid, removedId));
            }

            // With nothing to add, the original object is forwarded and no new packet is built.
            if (extra.length == 0) {
                return msg;
            }

            int[] combined = Arrays.copyOf(removedIds, removedIds.length + extra.length);
            System.arraycopy(extra, 0, combined, removedIds.length, extra.length);
            return PacketUtils.createRemoveEntitiesPacket(combined);

        } catch (Exception | LinkageError e) {
            if (this.logger != null) {
                this.logger.fine("[AxoDisplay] Error al procesar remoción de entidades en Netty: " + e.getMessage());
            }
            return msg;
        }
    }

    private void handleAddEntityPacket(UUID viewerUuid, Object msg) {
        try {
            int entityId = PacketUtils.getAddEntityId(msg);
            // remove both checks and consumes the key, so each removal triggers at most one
            // reshow; ids of zero or below are ignored.
            if (entityId <= 0 || !this.pendingReshow.remove(new ReshowKey(viewerUuid, entityId))) {
                return;
            }
            UUID targetUuid = this.passengerPacketManager.getPlayerUuidByVehicle(entityId);
            if (targetUuid == null) {
                return;
            }

            Player viewer = Bukkit.getPlayer(viewerUuid);
            Player target = Bukkit.getPlayer(targetUuid);
            if (viewer == null || target == null) {
                return;
            }

            // The show is handed to SchedulerUtil instead of running inside the Netty write, and
            // when it runs it checks again that both players are online.
            SchedulerUtil.runEntityLater(this.displayManager.getPlugin(), viewer, () -> {
                if (viewer.isOnline() && target.isOnline()) {
                    this.displayManager.getTrackingManager().show(target, viewer);
                }
            }, null, 1L);
        } catch (Exception | LinkageError ignored) {
        }
    }

    private static boolean contains(int[] array, int value) {
        for (int current : array) {
            if (current == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Vehicles with no display that are also not known player vehicles pass through untouched.
     * When the viewer is not tracking the display, or the display is invalid, all of its ids still
     * go to decoratePassengers, but with an empty visible set. Bedrock viewers get the Bedrock
     * variant of the visible ids. An unchanged result forwards the original packet; otherwise a
     * new packet is built.
     */
    private Object decoratePassengerPacket(UUID viewerUuid, Object msg) {
        if (this.shuttingDown) return msg;
        if (!PacketUtils.isSetPassengersPacket(msg)) return msg;

        try {
            int vehicleId = PacketUtils.getPassengersVehicleId(msg);
            PlayerDisplay display = this.displayManager.getDisplayByVehicleId(vehicleId);
            if (display == null && !this.passengerPacketManager.isKnownPlayerVehicle(vehicleId)) {
                return msg;
            }

            boolean viewing = display != null && display.isValid()
                    && this.displayManager.getTrackingManager().getViewerTracker().isViewing(viewerUuid, display.getOwnerUuid());
            int[] allDisplayIds = display == null ? new int[0] : display.getAllEntityIds();
            int[] visibleDisplayIds = viewing
                    ? display.getVisibleEntityIds(this.bedrockHook.isCachedBedrockPlayer(viewerUuid))
                    : new int[0];
            int[] currentPassengers = PacketUtils.getPassengerIds(msg);
            int[] merged = this.passengerPacketManager.decoratePassengers(
                    viewerUuid,
                    vehicleId,
                    msg,
                    currentPassengers,
                    allDisplayIds,
                    visibleDisplayIds);
            if (Arrays.equals(merged, currentPassengers)) {
                return msg;
            }
            return PacketUtils.createSetPassengersPacket(vehicleId, merged);
        } catch (Exception | LinkageError e) {
            if (this.logger != null) {
                this.logger.fine("[AxoDisplay] No se pudo preservar un pasajero virtual: " + e.getMessage());
            }
            return msg;
        }
    }

    /**
     * Setting the flag first makes in-flight writes pass through unchanged and makes queued
     * injection tasks stop. Handler removal is queued on each open channel's event loop while the
     * map is cleared at once; passenger state is reset on the next start().
     */
    public void shutdown() {
        this.shuttingDown = true;
        this.injectedPlayers.clear();

        for (Channel channel : this.playerChannels.values()) {
            if (channel == null || !channel.isOpen()) continue;
            try {
                channel.eventLoop().execute(() -> {
                    try {
                        if (channel.pipeline().get(HANDLER_NAME) != null) {
                            channel.pipeline().remove(HANDLER_NAME);
                        }
                    } catch (Exception ignored) {}
                });
            } catch (Exception ignored) {}
        }

        this.playerChannels.clear();
    }

    public boolean isRunning() {
        return !this.shuttingDown;
    }
}
