/*
 * Declares the operations other plugins use on a player's display: lookup, creation and removal,
 * text and visibility overrides, group and layer changes, plus named conditions, text animations
 * and per-player dynamic values. Display-changing calls return futures of Boolean so the work can
 * run later on the server's schedulers, while the value, condition and animation registrations
 * return nothing.
 */
package org.bralevan.axodisplay.api;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.LongFunction;
import java.util.function.Predicate;

import org.bukkit.entity.Player;

/** Public AxoDisplay extension API. */
public interface AxoDisplayApi {
    /**
     * Returns a snapshot or null rather than a future, so it reads state on the calling thread.
     */
    DisplayInfo getDisplay(UUID playerUuid);
    CompletableFuture<Boolean> createDisplay(UUID playerUuid);
    CompletableFuture<Boolean> removeDisplay(UUID playerUuid);
    CompletableFuture<Boolean> refreshDisplay(UUID playerUuid);
    CompletableFuture<Boolean> setText(UUID playerUuid, List<String> lines);
    CompletableFuture<Boolean> clearTextOverride(UUID playerUuid);
    CompletableFuture<Boolean> setVisible(UUID playerUuid, boolean visible);
    CompletableFuture<Boolean> setGroup(UUID playerUuid, String groupName);
    CompletableFuture<Boolean> addLayer(UUID playerUuid, DisplayLayerSpec layer);
    CompletableFuture<Boolean> removeLayer(UUID playerUuid, String layerId);
    CompletableFuture<Boolean> setLayerVisible(UUID playerUuid, String layerId, boolean visible);
    void setDynamicValue(UUID playerUuid, String key, String value);
    void clearDynamicValue(UUID playerUuid, String key);
    void registerCondition(String name, Predicate<Player> condition);
    void unregisterCondition(String name);
    void registerTextAnimation(String name, LongFunction<String> animation);
    void unregisterAnimation(String name);
}
