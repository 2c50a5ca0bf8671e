/*
 * Implements the public API on top of the plugin's display, tracking, group, placeholder and
 * animation managers. Player-bound calls go through withPlayer, which finds the player on the
 * global scheduler and runs the action on that player's entity scheduler. Successful changes raise
 * an AxoDisplayChangeEvent. Text overrides and registered conditions are kept in concurrent maps
 * and exposed through getTextOverride and evaluateCondition.
 */
package org.bralevan.axodisplay.api;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.model.DisplayLayerInstance;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public final class AxoDisplayApiImpl implements AxoDisplayApi {
    private final AxoDisplayPlugin plugin;
    /**
     * Per-player replacement text, stored as an unmodifiable copy. An entry exists only between
     * setText and clearTextOverride for that player.
     */
    private final Map<UUID, List<String>> textOverrides = new ConcurrentHashMap<>();
    private final Map<String, Predicate<Player>> conditions = new ConcurrentHashMap<>();

    public AxoDisplayApiImpl(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public DisplayInfo getDisplay(UUID playerId) {
        // A null id returns null at once without reaching the display manager, and a player with
        // no display also gives null.
        PlayerDisplay display = playerId == null ? null : plugin.getDisplayManager().getDisplay(playerId);
        if (display == null) return null;
        return new DisplayInfo(playerId, display.isValid(), display.getLayers().stream()
                .map(layer -> layer.template().id()).toList());
    }

    @Override
    public CompletableFuture<Boolean> createDisplay(UUID id) {
        return withPlayer(id, player -> {
            // Checked before getOrCreateDisplay, which would otherwise make this always false, so
            // CREATED does not fire when a display already existed.
            boolean newlyCreated = plugin.getDisplayManager().getDisplay(player) == null;
            // Clears any admin hide first, so a display taken down by removeDisplay can be brought
            // back.
            plugin.getDisplayManager().setAdminHidden(player, false);
            boolean created = plugin.getDisplayManager().getOrCreateDisplay(player) != null;
            if (created) {
                plugin.getTrackingManager().updateTrackingForTarget(player);
                plugin.getTrackingManager().updateTrackingForViewer(player);
                if (newlyCreated) fire(id, AxoDisplayChangeEvent.Change.CREATED, "");
            }
            return created;
        });
    }

    @Override
    public CompletableFuture<Boolean> removeDisplay(UUID id) {
        return withPlayer(id, player -> {
            boolean existed = plugin.getDisplayManager().getDisplay(player) != null;
            // Read before the hide flag is set below, otherwise it would always be true.
            boolean wasHidden = plugin.getDisplayManager().isAdminHidden(id);
            plugin.getDisplayManager().setAdminHidden(player, true);
            plugin.getDisplayManager().remove(player);
            // Succeeds when there was something to undo. For example, no display and not yet
            // hidden gives true, while no display and already hidden gives false and fires no
            // event.
            boolean removed = existed || !wasHidden;
            if (removed) fire(id, AxoDisplayChangeEvent.Change.REMOVED, "");
            return removed;
        });
    }

    @Override
    public CompletableFuture<Boolean> refreshDisplay(UUID id) {
        return withPlayer(id, player -> {
            plugin.getDisplayManager().refresh(player);
            return plugin.getDisplayManager().getDisplay(player) != null;
        });
    }

    @Override
    public CompletableFuture<Boolean> setText(UUID id, List<String> lines) {
        // Checked on the caller's thread, so the future fails at once and nothing is scheduled.
        if (lines == null) return CompletableFuture.failedFuture(new IllegalArgumentException("lines cannot be null"));
        // Copied before scheduling, so later edits to the caller's list don't change the override.
        // List.copyOf throws NullPointerException here if any element is null.
        List<String> copy = List.copyOf(lines);
        return withPlayer(id, player -> {
            textOverrides.put(id, copy);
            plugin.getDisplayManager().updateText(player);
            fire(id, AxoDisplayChangeEvent.Change.TEXT_UPDATED, "");
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> clearTextOverride(UUID id) {
        return withPlayer(id, player -> {
            // Removing an absent override is harmless and still fires TEXT_UPDATED with the detail
            // 'override cleared'.
            textOverrides.remove(id);
            plugin.getDisplayManager().updateText(player);
            fire(id, AxoDisplayChangeEvent.Change.TEXT_UPDATED, "override cleared");
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> setVisible(UUID id, boolean visible) {
        return withPlayer(id, player -> {
            // Hidden is the inverse of visible. Only showing the display triggers a refresh, and
            // the event detail is 'true' or 'false'.
            plugin.getDisplayManager().setAdminHidden(player, !visible);
            if (visible) plugin.getDisplayManager().refresh(player);
            fire(id, AxoDisplayChangeEvent.Change.VISIBILITY_CHANGED, Boolean.toString(visible));
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> setGroup(UUID id, String groupName) {
        return withPlayer(id, player -> {
            // A false from the group manager ends the call with no refresh and no event.
            if (!plugin.getGroupManager().setPlayerGroup(id, groupName)) return false;
            plugin.getDisplayManager().refresh(player);
            fire(id, AxoDisplayChangeEvent.Change.GROUP_CHANGED, groupName == null ? "default" : groupName);
            return true;
        });
    }

    @Override
    public CompletableFuture<Boolean> addLayer(UUID id, DisplayLayerSpec layer) {
        if (layer == null) return CompletableFuture.failedFuture(new IllegalArgumentException("layer cannot be null"));
        return withPlayer(id, player -> {
            boolean added = plugin.getDisplayManager().addLayer(player, layer.toTemplate());
            if (added) fire(id, AxoDisplayChangeEvent.Change.LAYER_ADDED, layer.id());
            return added;
        });
    }

    @Override
    public CompletableFuture<Boolean> removeLayer(UUID id, String layerId) {
        return withPlayer(id, player -> {
            boolean removed = plugin.getDisplayManager().removeLayer(player, layerId);
            if (removed) fire(id, AxoDisplayChangeEvent.Change.LAYER_REMOVED, layerId);
            return removed;
        });
    }

    @Override
    public CompletableFuture<Boolean> setLayerVisible(UUID id, String layerId, boolean visible) {
        return withPlayer(id, player -> {
            PlayerDisplay display = plugin.getDisplayManager().getDisplay(player);
            DisplayLayerInstance layer = display == null ? null : display.getLayer(layerId);
            if (layer == null) return false;
            // Kept as the layer's requested visibility, so the next render pass does not undo it.
            layer.setRequestedVisible(visible);
            layer.setVisible(visible);
            plugin.getTrackingManager().syncVisibleLayers(player, display);
            fire(id, AxoDisplayChangeEvent.Change.LAYER_VISIBILITY_CHANGED, layerId + ":" + visible);
            return true;
        });
    }

    @Override
    public void setDynamicValue(UUID id, String key, String value) {
        // The value is stored even for offline players; only the text refresh needs the player
        // online.
        plugin.getPlaceholderHook().setApiValue(id, key, value);
        refreshTextWhenOnline(id);
    }

    @Override
    public void clearDynamicValue(UUID id, String key) {
        plugin.getPlaceholderHook().clearApiValue(id, key);
        refreshTextWhenOnline(id);
    }

    @Override
    public void registerCondition(String name, Predicate<Player> condition) {
        // The name is checked before the condition, so a bad name throws even when the condition
        // is also null. Registering an existing name replaces its predicate.
        String key = normalizeName(name);
        if (condition == null) throw new IllegalArgumentException("condition cannot be null");
        conditions.put(key, condition);
    }

    @Override
    public void unregisterCondition(String name) {
        // Trims and lowercases without checking the name, so ' VIP ' removes 'vip'. A null name is
        // ignored.
        if (name != null) conditions.remove(name.trim().toLowerCase(Locale.ROOT));
    }

    @Override
    public void registerTextAnimation(String name, LongFunction<String> animation) {
        // Runs inside the plugin's withConfiguration wrapper, and all text is refreshed only while
        // the display manager is running.
        plugin.withConfiguration(() -> {
            plugin.getAnimationManager().registerTextAnimation(name, animation);
            if (plugin.getDisplayManager().isRunning()) {
                plugin.getDisplayManager().getDisplayUpdater().refreshAllText();
            }
        });
    }

    @Override
    public void unregisterAnimation(String name) {
        plugin.withConfiguration(() -> {
            plugin.getAnimationManager().unregisterApiAnimation(name);
            if (plugin.getDisplayManager().isRunning()) {
                plugin.getDisplayManager().getDisplayUpdater().refreshAllText();
            }
        });
    }

    public List<String> getTextOverride(UUID playerId, boolean bedrock) { return textOverrides.get(playerId); }

    public boolean evaluateCondition(String name, Player target) {
        // The name is lowercased but not trimmed, matching the keys that registerCondition stores.
        // An unknown name evaluates to false.
        Predicate<Player> condition = conditions.get(name.toLowerCase(Locale.ROOT));
        if (condition == null) return false;
        // A predicate that throws a RuntimeException counts as false instead of breaking the
        // caller.
        try {
            return condition.test(target);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Completes the future exactly once: with false for a null id, a missing or offline player, or
     * a scheduler that refuses the task; with the action's result; or exceptionally if the action
     * throws.
     */
    private CompletableFuture<Boolean> withPlayer(UUID id, Predicate<Player> action) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        if (id == null) {
            result.complete(false);
            return result;
        }
        // The player is looked up on the global scheduler, and the action then runs on that
        // player's own entity scheduler.
        boolean scheduled = SchedulerUtil.executeGlobal(plugin, () -> {
            Player player = Bukkit.getPlayer(id);
            if (player == null || !player.isOnline()) {
                result.complete(false);
                return;
            }
            if (!SchedulerUtil.executeEntity(plugin, player, () -> {
                try { result.complete(action.test(player)); } catch (RuntimeException e) { result.completeExceptionally(e); }
            })) result.complete(false);
        });
        // When executeGlobal returns false the lookup will not run, so the future is finished here
        // instead of staying pending forever.
        if (!scheduled) result.complete(false);
        return result;
    }

    private void refreshTextWhenOnline(UUID id) {
        if (id == null) return;
        SchedulerUtil.executeGlobal(plugin, () -> {
            Player player = Bukkit.getPlayer(id);
            if (player != null && player.isOnline()) plugin.getDisplayManager().updateText(player);
        });
    }

    /**
     * Only ASCII letters, digits, '_' and '-' are accepted. For example, 'Has_Rank' is stored as
     * 'has_rank', while 'has rank' or null throws.
     */
    private static String normalizeName(String name) {
        if (name == null || !name.matches("[a-zA-Z0-9_-]+"))
            throw new IllegalArgumentException("name must use letters, numbers, _ or -");
        return name.toLowerCase(Locale.ROOT);
    }

    private void fire(UUID id, AxoDisplayChangeEvent.Change change, String detail) {
        Event event = new AxoDisplayChangeEvent(id, change, detail);
        // callEvent runs the listeners synchronously on the thread that is running the action.
        Bukkit.getPluginManager().callEvent(event);
    }
}
