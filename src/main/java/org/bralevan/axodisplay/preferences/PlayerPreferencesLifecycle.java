package org.bralevan.axodisplay.preferences;

import java.util.UUID;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.entity.Player;

/*
 * Starts a player's preference session at join, and for players already
 * online when the plug-in enables or reloads. The stored value is read off
 * the main thread; the display and tracking follow on the player's entity
 * scheduler, since DisplayManager creates no display before the load.
 */
public final class PlayerPreferencesLifecycle { private PlayerPreferencesLifecycle(){}
/**
 * The session is opened here, on the caller's thread, so a quit that follows always ends it. A
 * player already loaded (a reload) only gets the display step. A failed read is logged by the
 * store and leaves the player on defaults; the display still appears.
 */
public static void restore(AxoDisplayPlugin plugin,Player player){PreferencesStore store=plugin.getPreferencesStore();UUID id=player.getUniqueId();if(store.isLoaded(id)){show(plugin,player);return;}store.openSession(id);SchedulerUtil.executeAsync(plugin,()->{store.load(id);show(plugin,player);});}
// The player may have left, or the display module stopped, while the read ran.
private static void show(AxoDisplayPlugin plugin,Player player){SchedulerUtil.executeEntity(plugin,player,()->{if(!player.isOnline()||!plugin.getDisplayManager().isRunning())return;plugin.getDisplayManager().getOrCreateDisplay(player);plugin.getTrackingManager().updateTrackingForViewer(player);plugin.getTrackingManager().updateTrackingForTarget(player);});}}
