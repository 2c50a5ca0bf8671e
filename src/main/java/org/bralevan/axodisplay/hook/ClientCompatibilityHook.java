/*
 * Tracks which players are in TypeWriter cinematics and switches the Feather client's "nametags"
 * mod off or back on, reaching both libraries only through reflection so the code still runs when
 * either is absent. enable() registers this listener and the cinematic start and end handlers,
 * then checks players who are already online. Each cinematic change recomputes tracking for that
 * player as both viewer and target, and cinematic(UUID) reports whether any cinematic is active.
 * featherModified records whose mod was disabled here, so that refresh() and close() restore only
 * those players. close() also unregisters every handler and clears the cinematic state.
 */
package org.bralevan.axodisplay.hook;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginDisableEvent;

public final class ClientCompatibilityHook implements Listener {
    private final AxoDisplayPlugin plugin;
    /**
     * Maps each player to the page ids of their active cinematics. A player's entry is removed
     * once their set is empty, so a present key means at least one cinematic is running.
     */
    private final Map<UUID, Set<String>> cinematics = new ConcurrentHashMap<>();
    /**
     * Holds the players whose nametags mod this class disabled. Only these players are ever
     * restored.
     */
    private final Set<UUID> featherModified = ConcurrentHashMap.newKeySet();

    public ClientCompatibilityHook(AxoDisplayPlugin plugin) { this.plugin = plugin; }

    public void enable() {
        Bukkit.getPluginManager().registerEvents(this, plugin);
        register("com.typewritermc.engine.paper.events.AsyncCinematicStartEvent", true);
        register("com.typewritermc.engine.paper.events.AsyncCinematicEndEvent", false);
        // Players who are already online when enable() runs get no join event, so they are checked
        // here.
        for (Player p : Bukkit.getOnlinePlayers()) SchedulerUtil.executeEntity(plugin, p, () -> feather(p, false));
    }

    // Hooks TypeWriter cinematic events reflectively; silently skipped when TypeWriter is absent.
    private void register(String name, boolean start) {
        try {
            Class<?> type = Class.forName(name);
            // registerEvent only accepts Event subclasses, so any other class is skipped.
            if (!Event.class.isAssignableFrom(type)) return;
            // Both accessors are looked up once at registration and then reused for every event.
            var getPlayer = type.getMethod("getPlayer");
            var page = type.getMethod("getPageId");
            // The handler is registered at MONITOR priority with ignoreCancelled set to true, so
            // it only observes events that went through.
            Bukkit.getPluginManager().registerEvent(
                    type.asSubclass(Event.class), this, EventPriority.MONITOR,
                    (listener, event) -> {
                        try {
                            Player p = (Player) getPlayer.invoke(event);
                            String id = String.valueOf(page.invoke(event));
                            // compute rebuilds the set for each player atomically. For example,
                            // {a} plus a start of b becomes {b, a}; an end of a then leaves {b};
                            // an end of b returns null, which removes the entry.
                            cinematics.compute(p.getUniqueId(), (key, previous) -> {
                                Set<String> ids = new HashSet<>(previous == null ? Set.of() : previous);
                                if (start) ids.add(id); else ids.remove(id);
                                return ids.isEmpty() ? null : Set.copyOf(ids);
                            });
                            SchedulerUtil.executeEntity(plugin, p, () -> {
                                plugin.getTrackingManager().updateTrackingForViewer(p);
                                plugin.getTrackingManager().updateTrackingForTarget(p);
                            });
                        } catch (ReflectiveOperationException e) {
                            plugin.getLogger().warning("TypeWriter event changed: " + e.getMessage());
                        }
                    }, plugin, true);
        } catch (ClassNotFoundException | NoSuchMethodException | LinkageError ignored) {}
    }

    public boolean cinematic(UUID id) { return cinematics.containsKey(id); }

    @EventHandler
    public void pluginDisabled(PluginDisableEvent event) {
        // Once TypeWriter is disabled no more end events can arrive, so all cinematic state is
        // dropped and tracking is recomputed for every online player.
        if (event.getPlugin().getName().equalsIgnoreCase("Typewriter")) {
            cinematics.clear();
            for (Player player : Bukkit.getOnlinePlayers()) SchedulerUtil.executeEntity(plugin, player, () -> {
                plugin.getTrackingManager().updateTrackingForViewer(player);
                plugin.getTrackingManager().updateTrackingForTarget(player);
            });
        }
    }

    @EventHandler public void join(PlayerJoinEvent e) {
        // The Feather check runs 40 ticks after the join, which is about two seconds at 20 ticks
        // per second.
        SchedulerUtil.runEntityLater(plugin, e.getPlayer(), () -> feather(e.getPlayer(), false), () -> {}, 40L);
    }
    @EventHandler public void quit(PlayerQuitEvent e) {
        // This clears per-player state so that no entry outlives the player's session.
        cinematics.remove(e.getPlayer().getUniqueId());
        featherModified.remove(e.getPlayer().getUniqueId());
    }

    // Disables (or restores) the Feather client's nametags mod via reflection.
    private void feather(Player p, boolean restore) {
        // A restore goes ahead even when DISPLAY is off; refresh() and close() depend on this to
        // re-enable the mod.
        if (!restore && !plugin.isModuleEnabled(PluginModule.DISPLAY)) return;
        try {
            Class<?> api = Class.forName("net.digitalingot.feather.serverapi.api.FeatherAPI");
            Object service = api.getMethod("getPlayerService").invoke(null);
            Class<?> playerService = Class.forName("net.digitalingot.feather.serverapi.api.player.PlayerService");
            Object player = playerService.getMethod("getPlayer", UUID.class).invoke(service, p.getUniqueId());
            if (player == null) return;
            // getPlayer may return either an Optional or the player object directly, and both
            // forms are handled.
            if (player instanceof Optional<?> optional) player = optional.orElse(null);
            if (player == null) return;
            Class<?> mod = Class.forName("net.digitalingot.feather.serverapi.api.model.FeatherMod");
            // This instance is compared by equals against the client's enabled mods.
            Object nametags = mod.getConstructor(String.class).newInstance("nametags");
            Class<?> featherPlayer = Class.forName("net.digitalingot.feather.serverapi.api.player.FeatherPlayer");
            if (restore) {
                featherPlayer.getMethod("enableMods", Collection.class).invoke(player, List.of(nametags));
                featherModified.remove(p.getUniqueId());
            } else if (!featherModified.contains(p.getUniqueId())) {
                Object feather = player;
                @SuppressWarnings("unchecked")
                CompletableFuture<Collection<?>> enabled =
                        (CompletableFuture<Collection<?>>) featherPlayer.getMethod("getEnabledMods").invoke(feather);
                // The callback only disables the mod if the plugin is still enabled and the client
                // actually has nametags on. DISPLAY is checked again on the player's scheduler
                // because it may have been turned off in the meantime.
                enabled.thenAccept(mods -> {
                    if (plugin.isEnabled() && mods.stream().anyMatch(nametags::equals))
                        SchedulerUtil.executeEntity(plugin, p, () -> {
                            if (!plugin.isModuleEnabled(PluginModule.DISPLAY)) return;
                            try {
                                featherPlayer.getMethod("disableMods", Collection.class).invoke(feather, List.of(nametags));
                                // The player is recorded only after the disable call succeeds, so
                                // a later restore affects only players who were really changed.
                                featherModified.add(p.getUniqueId());
                            } catch (ReflectiveOperationException ignored) {}
                        });
                });
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {}
    }

    /**
     * When DISPLAY is on, each online player is disabled again. When it is off, only players this
     * class modified are restored.
     */
    public void refresh() {
        for (Player p : Bukkit.getOnlinePlayers()) SchedulerUtil.executeEntity(plugin, p, () -> {
            if (plugin.isModuleEnabled(PluginModule.DISPLAY)) feather(p, false);
            else if (featherModified.contains(p.getUniqueId())) feather(p, true);
        });
    }

    public void close() {
        // Removing every registration that uses this listener covers both the annotated handlers
        // and the reflective cinematic handlers.
        HandlerList.unregisterAll(this);
        cinematics.clear();
        for (UUID id : featherModified) {
            Player p = Bukkit.getPlayer(id);
            // Offline players are skipped, and the clear below drops them from the set without
            // restoring them.
            if (p != null) feather(p, true);
        }
        featherModified.clear();
    }
}
