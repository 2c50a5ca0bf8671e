/*
 * Lists the players that are tracking a given player. It prefers the server's getTrackedBy method,
 * looked up by reflection, and falls back to a distance scan. The method and Paper's track and
 * untrack event classes are each probed once in static initializers, and the reflective path is
 * used only when both are present. A reflective exception or a result that is not a Collection
 * also falls through to the distance scan.
 */
package org.bralevan.axodisplay.tracking;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public final class PlayerTrackingAccess {

    /**
     * Null when Entity declares no public getTrackedBy method, which forces the fallback.
     */
    private static final Method GET_TRACKED_BY = findTrackedBy();
    private static final boolean HAS_TRACKING_EVENTS = hasTrackingEvents();

    private PlayerTrackingAccess() {
    }

    public static boolean hasNativeTracking() {
        return HAS_TRACKING_EVENTS;
    }

    /**
     * Returns a new list that keeps only the Player entries from the reflective result.
     */
    static Collection<Player> trackedPlayers(Player player) {
        if (HAS_TRACKING_EVENTS && GET_TRACKED_BY != null) {
            try {
                Object result = GET_TRACKED_BY.invoke(player);
                if (result instanceof Collection<?> collection) {
                    List<Player> viewers = new ArrayList<>(collection.size());
                    for (Object entry : collection) {
                        if (entry instanceof Player viewer) {
                            viewers.add(viewer);
                        }
                    }
                    return viewers;
                }
            } catch (ReflectiveOperationException | RuntimeException ignored) {
            }
        }

        return fallbackTrackedPlayers(player);
    }

    private static List<Player> fallbackTrackedPlayers(Player player) {
        // The radius is the view distance in chunks times 16 blocks, with at least one chunk. For
        // example, a view distance of 10 gives 160 blocks and a squared threshold of 25600.
        // Squared values are compared so no square root is needed, and the check is a 3D sphere
        // that includes height.
        double distance = Math.max(1, Bukkit.getServer().getViewDistance()) * 16.0D;
        double distanceSquared = distance * distance;
        List<Player> viewers = new ArrayList<>();
        Location playerLocation = player.getLocation();
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // The player itself and anyone in a different world, compared by world UID, are
            // excluded.
            if (viewer.equals(player) || !viewer.getWorld().getUID().equals(player.getWorld().getUID())) {
                continue;
            }
            Location viewerLocation = viewer.getLocation();
            double dx = viewerLocation.getX() - playerLocation.getX();
            double dy = viewerLocation.getY() - playerLocation.getY();
            double dz = viewerLocation.getZ() - playerLocation.getZ();
            if ((dx * dx) + (dy * dy) + (dz * dz) <= distanceSquared) {
                viewers.add(viewer);
            }
        }
        return viewers;
    }

    private static Method findTrackedBy() {
        try {
            return Entity.class.getMethod("getTrackedBy");
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private static boolean hasTrackingEvents() {
        ClassLoader loader = PlayerTrackingAccess.class.getClassLoader();
        try {
            // Passing false only resolves the classes without initializing them. LinkageError is
            // caught too, so a broken class also counts as absent.
            Class.forName("io.papermc.paper.event.player.PlayerTrackEntityEvent", false, loader);
            Class.forName("io.papermc.paper.event.player.PlayerUntrackEntityEvent", false, loader);
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
