/*
 * Decides whether a player counts as vanished by combining Bukkit invisibility, the invisibility
 * potion, several metadata keys, and reflective calls into Essentials, the
 * SuperVanish/PremiumVanish API and CMI. resolveReflection looks up each plugin's methods once,
 * guarded by reflectionResolved; each source fails independently and disables only itself.
 * isVanished caches each result per UUID for half a second, and forgetPlayer or invalidateCache
 * drop an entry early. shutdown clears the cache and all references so the next resolution looks
 * everything up again, and getDebugDetails reports each signal separately.
 */
package org.bralevan.axodisplay.hook;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;

/**
 * Puente ligero con plugins de vanish comunes.
 */
public final class VanishHook {

    private static final String[] PRIMARY_META_KEYS = {
            "vanished",
            "essentials.vanished",
            "cmi_vanished",
            "pv_vanished",
            "sv_vanished"
    };

    /**
     * 500,000,000 ns is 0.5 s.
     */
    private static final long CACHE_TTL_NANOS = 500000000L;

    /**
     * expireNanos is an absolute System.nanoTime deadline, not a duration.
     */
    private record CachedVanishState(boolean vanished, long expireNanos) {
    }

    private static final Map<UUID, CachedVanishState> CACHE = new ConcurrentHashMap<>();

    private static volatile boolean reflectionResolved = false;

    private static boolean essentialsAvailable = false;
    private static Object essentialsPlugin = null;
    private static Method essentialsGetUserMethod = null;
    private static Method essentialsIsVanishedMethod = null;

    private static boolean vanishApiAvailable = false;
    private static Method vanishApiIsInvisibleMethod = null;

    private static boolean cmiAvailable = false;
    private static Method cmiGetInstanceMethod = null;
    private static Method cmiGetPlayerManagerMethod = null;
    private static Method cmiGetUserMethod = null;
    private static Method cmiIsVanishedMethod = null;

    private VanishHook() {
    }

    public static synchronized void init() {
        resolveReflection();
    }

    public static synchronized void reload() {
        shutdown();
        resolveReflection();
    }

    public static synchronized void shutdown() {
        CACHE.clear();
        reflectionResolved = false;
        essentialsAvailable = false;
        essentialsPlugin = null;
        essentialsGetUserMethod = null;
        essentialsIsVanishedMethod = null;
        vanishApiAvailable = false;
        vanishApiIsInvisibleMethod = null;
        cmiAvailable = false;
        cmiGetInstanceMethod = null;
        cmiGetPlayerManagerMethod = null;
        cmiGetUserMethod = null;
        cmiIsVanishedMethod = null;
    }

    private static void resolveReflection() {
        if (reflectionResolved) {
            return;
        }

        // Set before the lookups, so a plugin enabled after the first resolution is not detected
        // until reload or shutdown resets the flag.
        reflectionResolved = true;

        try {
            Plugin ess = Bukkit.getPluginManager().getPlugin("Essentials");
            if (ess != null && ess.isEnabled()) {
                essentialsPlugin = ess;
                essentialsGetUserMethod = ess.getClass().getMethod("getUser", Player.class);
                // The user type comes from getUser's declared return type, so no Essentials class
                // name is hardcoded.
                Class<?> userClass = essentialsGetUserMethod.getReturnType();
                essentialsIsVanishedMethod = userClass.getMethod("isVanished");
                essentialsAvailable = true;
            }
        } catch (Throwable ignored) {
            essentialsAvailable = false;
        }

        try {
            if (Bukkit.getPluginManager().isPluginEnabled("SuperVanish")
                    || Bukkit.getPluginManager().isPluginEnabled("PremiumVanish")) {
                Class<?> apiClass = Class.forName("de.myzelyam.api.vanish.VanishAPI");
                vanishApiIsInvisibleMethod = apiClass.getMethod("isInvisible", Player.class);
                vanishApiAvailable = true;
            }
        } catch (Throwable ignored) {
            vanishApiAvailable = false;
        }

        try {
            Plugin cmi = Bukkit.getPluginManager().getPlugin("CMI");
            if (cmi != null && cmi.isEnabled()) {
                Class<?> cmiClass = Class.forName("com.Zrips.CMI.CMI");
                cmiGetInstanceMethod = cmiClass.getMethod("getInstance");

                // Solo comprueba que la clase exista; si falta, CMI queda desactivado.
                Class.forName("com.Zrips.CMI.Modules.Parties.PlayerManager");
                cmiGetPlayerManagerMethod = cmiClass.getMethod("getPlayerManager");

                // Later lookups use the declared return types, as with Essentials.
                Class<?> actualPmClass = cmiGetPlayerManagerMethod.getReturnType();
                cmiGetUserMethod = actualPmClass.getMethod("getUser", Player.class);

                Class<?> cmiUserClass = cmiGetUserMethod.getReturnType();
                cmiIsVanishedMethod = cmiUserClass.getMethod("isVanished");

                cmiAvailable = true;
            }
        } catch (Throwable ignored) {
            cmiAvailable = false;
        }
    }

    public static boolean isVanished(Player player) {
        if (player == null || !player.isOnline()) {
            return false;
        }

        UUID uuid = player.getUniqueId();
        long now = System.nanoTime();
        CachedVanishState cached = CACHE.get(uuid);
        // A hit is served only before its deadline; at or after it, the state is recomputed.
        if (cached != null && now < cached.expireNanos()) {
            return cached.vanished();
        }

        boolean vanished = computeIsVanished(player);
        // For example, a result computed at time t is returned unchanged until t + 500 ms, even if
        // the plugin state changes meanwhile.
        CACHE.put(uuid, new CachedVanishState(vanished, now + CACHE_TTL_NANOS));
        return vanished;
    }

    public static void forgetPlayer(Player player) {
        if (player != null) {
            CACHE.remove(player.getUniqueId());
        }
    }

    public static void invalidateCache(Player player) {
        if (player != null) {
            CACHE.remove(player.getUniqueId());
        }
    }

    private static boolean computeIsVanished(Player player) {
        // The cheap Bukkit checks run first, and the first source reporting true ends the search.
        if (player.isInvisible() || player.hasPotionEffect(PotionEffectType.INVISIBILITY)) {
            return true;
        }

        if (hasVanishMetadata(player)) {
            return true;
        }

        // Resolves lazily when init was never called or after shutdown.
        if (!reflectionResolved) {
            resolveReflection();
        }

        if (essentialsAvailable && essentialsPlugin != null) {
            try {
                Object user = essentialsGetUserMethod.invoke(essentialsPlugin, player);
                if (user != null && Boolean.TRUE.equals(essentialsIsVanishedMethod.invoke(user))) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        if (vanishApiAvailable && vanishApiIsInvisibleMethod != null) {
            try {
                if (Boolean.TRUE.equals(vanishApiIsInvisibleMethod.invoke(null, player))) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        if (cmiAvailable && cmiGetInstanceMethod != null) {
            try {
                Object cmi = cmiGetInstanceMethod.invoke(null);
                // CMI is the last source, so returning false here gives the same result as falling
                // through.
                if (cmi == null) {
                    return false;
                }

                Object pm = cmiGetPlayerManagerMethod.invoke(cmi);
                if (pm == null) {
                    return false;
                }

                Object cmiUser = cmiGetUserMethod.invoke(pm, player);
                if (cmiUser != null && Boolean.TRUE.equals(cmiIsVanishedMethod.invoke(cmiUser))) {
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }

        return false;
    }

    private static boolean hasVanishMetadata(Player player) {
        for (String key : PRIMARY_META_KEYS) {
            if (!player.hasMetadata(key)) {
                continue;
            }

            for (MetadataValue meta : player.getMetadata(key)) {
                if (isTruthy(meta)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * asBoolean is tried first; when it returns false or throws, the raw value is inspected. A
     * nonzero number counts as true, and a string counts only if, trimmed and lowercased, it is
     * one of the listed words; for example " Yes " becomes "yes" and is true.
     */
    private static boolean isTruthy(MetadataValue meta) {
        try {
            if (meta.asBoolean()) {
                return true;
            }
        } catch (Exception ignored) {
        }

        try {
            Object value = meta.value();
            if (value instanceof Boolean bool) {
                return bool;
            }

            if (value instanceof Number number) {
                return number.intValue() != 0;
            }

            if (value instanceof String text) {
                String normalized = text.trim().toLowerCase(Locale.ROOT);
                return normalized.equals("true")
                        || normalized.equals("yes")
                        || normalized.equals("on")
                        || normalized.equals("1")
                        || normalized.equals("vanished")
                        || normalized.equals("hidden");
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Calls isVanished, so it may refresh the cache entry; the hook flags reflect the current
     * resolution.
     */
    public static List<String> getDebugDetails(Player player) {
        if (player == null) {
            return List.of("player=null");
        }

        List<String> details = new ArrayList<>();
        details.add("vanish-state=" + isVanished(player));
        details.add("bukkit-invisible=" + player.isInvisible());
        details.add("invisibility-potion=" + player.hasPotionEffect(PotionEffectType.INVISIBILITY));

        details.add("essentials-hook=" + essentialsAvailable);
        details.add("vanishapi-hook=" + vanishApiAvailable);
        details.add("cmi-hook=" + cmiAvailable);

        List<String> metadata = new ArrayList<>();
        for (String key : PRIMARY_META_KEYS) {
            if (player.hasMetadata(key)) {
                metadata.add(key + "=" + player.getMetadata(key).stream()
                        .map(VanishHook::safeMetadataValue)
                        .toList());
            }
        }

        details.add("metadata=" + (metadata.isEmpty() ? "none" : String.join(", ", metadata)));
        return details;
    }

    private static String safeMetadataValue(MetadataValue value) {
        try {
            // A RuntimeException while reading the value yields a placeholder instead of breaking
            // the debug output.
            return String.valueOf(value.value());
        } catch (RuntimeException ignored) {
            return "<unreadable>";
        }
    }
}
