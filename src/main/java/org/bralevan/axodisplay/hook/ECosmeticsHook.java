/*
 * Computes an extra vertical offset for a player from the hat, bag and balloon that ECosmetics
 * reports as equipped, read through PlaceholderAPI placeholders. reload builds a State snapshot of
 * per-type default offsets and per-cosmetic-id overrides from config. getAdditionalYOffset reads
 * that snapshot once per call, resolves each slot to an id and returns the largest offset that
 * applies. When dependencies are missing or the hook is disabled, the shared DISABLED state makes
 * every lookup return 0.
 */
package org.bralevan.axodisplay.hook;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public final class ECosmeticsHook {

    /**
     * TYPES, PLACEHOLDERS and DEFAULT_OFFSETS are index-aligned (0 hat, 1 bag, 2 balloon), so
     * reordering one means reordering all three.
     */
    private static final String[] TYPES = {"hat", "bag", "balloon"};
    private static final String[] PLACEHOLDERS = {
            "%ecosmetics_equipped_hat_id%",
            "%ecosmetics_equipped_bag_id%",
            "%ecosmetics_equipped_balloon_id%"
    };
    private static final float[] DEFAULT_OFFSETS = {0.35F, 0.0F, 0.5F};

    private final Supplier<ConfigurationSection> configuration;
    private final BooleanSupplier dependenciesAvailable;
    private final BiFunction<Player, String, String> placeholderResolver;
    private final Consumer<String> warning;
    /**
     * Replaced as a whole by reload and disable; volatile so a reading thread sees a fully built
     * State.
     */
    private volatile State state = DISABLED;

    public ECosmeticsHook(AxoDisplayPlugin plugin) {
        this(
                plugin::getConfig,
                () -> Bukkit.getPluginManager().isPluginEnabled("ECosmetics")
                        && Bukkit.getPluginManager().isPluginEnabled("PlaceholderAPI")
                        && plugin.getPlaceholderHook() != null
                        && plugin.getPlaceholderHook().isPapiEnabled(),
                (player, placeholder) -> PlaceholderAPI.setPlaceholders(player, placeholder),
                message -> plugin.getLogger().warning("[AxoDisplay] " + message)
        );
    }

    /**
     * Takes the config source, dependency check, placeholder resolver and warning sink as
     * functions, so they can be supplied directly instead of through the plugin and Bukkit.
     */
    ECosmeticsHook(
            Supplier<ConfigurationSection> configuration,
            BooleanSupplier dependenciesAvailable,
            BiFunction<Player, String, String> placeholderResolver,
            Consumer<String> warning
    ) {
        this.configuration = configuration;
        this.dependenciesAvailable = dependenciesAvailable;
        this.placeholderResolver = placeholderResolver;
        this.warning = warning;
    }

    public void enable() {
        reload();
    }

    public void reload() {
        // Dependencies are rechecked on every reload, so a reload can turn the hook on or off.
        if (!dependenciesAvailable.getAsBoolean()) {
            state = DISABLED;
            return;
        }

        ConfigurationSection config = configuration.get();
        float[] typeOffsets = new float[TYPES.length];
        for (int index = 0; index < TYPES.length; index++) {
            String path = "ecosmetics.type-offsets." + TYPES[index];
            Object configuredValue = config.get(path);
            // A missing key uses the default, but a present invalid value warns and yields 0: a
            // hat set to "abc" gives 0.0, not 0.35.
            typeOffsets[index] = configuredValue == null
                    ? DEFAULT_OFFSETS[index]
                    : parseOffset(configuredValue, path);
        }

        Map<String, Float> cosmeticOffsets = new HashMap<>();
        ConfigurationSection overrides = config.getConfigurationSection("ecosmetics.cosmetic-offsets");
        if (overrides != null) {
            // getValues(true) flattens nested sections into dotted keys, and section entries are
            // skipped. As a result, wings: {gold: 1.2} becomes the id "wings.gold" with offset
            // 1.2.
            for (Map.Entry<String, Object> entry : overrides.getValues(true).entrySet()) {
                if (entry.getValue() instanceof ConfigurationSection) continue;
                Float parsed = parseFiniteOffset(entry.getValue());
                if (parsed == null) {
                    warnInvalid("ecosmetics.cosmetic-offsets." + entry.getKey());
                    continue;
                }
                cosmeticOffsets.put(entry.getKey(), parsed);
            }
        }
        // The snapshot is fully built before this single assignment, so readers never see a
        // half-loaded state.
        state = new State(true, typeOffsets, Map.copyOf(cosmeticOffsets));
    }

    public void disable() {
        state = DISABLED;
    }

    public float getAdditionalYOffset(Player player) {
        State current = state;
        if (!current.enabled || player == null) return 0.0F;

        // Starting at negative infinity lets negative offsets win when they are the only ones that
        // apply.
        float highest = Float.NEGATIVE_INFINITY;
        for (int index = 0; index < PLACEHOLDERS.length; index++) {
            String resolved;
            try {
                resolved = placeholderResolver.apply(player, PLACEHOLDERS[index]);
            } catch (RuntimeException | LinkageError ignored) {
                continue;
            }

            String equippedId = equippedId(resolved);
            if (equippedId == null) continue;

            Float cosmeticOffset = current.cosmeticOffsets.get(equippedId);
            // A per-id override replaces the type default. For example, a hat "crown" overridden
            // to 1.0 plus an equipped bag at default 0.0 gives 1.0.
            float effectiveOffset = cosmeticOffset == null
                    ? current.typeOffsets[index]
                    : cosmeticOffset;
            highest = Math.max(highest, effectiveOffset);
        }
        // No slot produced an id, so no cosmetic adds height.
        return highest == Float.NEGATIVE_INFINITY ? 0.0F : highest;
    }

    private float parseOffset(Object value, String path) {
        Float parsed = parseFiniteOffset(value);
        if (parsed != null) return parsed;
        warnInvalid(path);
        return 0.0F;
    }

    private void warnInvalid(String path) {
        warning.accept("El desplazamiento de " + path + " debe ser un n\u00famero finito; se ignora.");
    }

    private static Float parseFiniteOffset(Object value) {
        // Only numbers and strings are parsed. Text such as "NaN" or "Infinity" parses but is
        // rejected by the finiteness check.
        if (!(value instanceof Number) && !(value instanceof String)) return null;
        try {
            float parsed = Float.parseFloat(value.toString());
            return Float.isFinite(parsed) ? parsed : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private static String equippedId(String value) {
        if (value == null) return null;
        String id = value.trim();
        // A remaining '%' means the placeholder was not resolved.
        if (id.isEmpty() || id.indexOf('%') >= 0) return null;
        // These words count as nothing equipped in any letter case; otherwise the trimmed id keeps
        // its original case.
        return switch (id.toLowerCase(Locale.ROOT)) {
            case "none", "null", "true", "false", "empty", "n/a", "error" -> null;
            default -> id;
        };
    }

    private record State(boolean enabled, float[] typeOffsets, Map<String, Float> cosmeticOffsets) {
    }

    /**
     * enabled is false here, so getAdditionalYOffset returns 0 before the offsets are read.
     */
    private static final State DISABLED = new State(false, DEFAULT_OFFSETS, Map.of());
}
