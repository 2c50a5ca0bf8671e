/*
 * Computes a vertical offset for a player from the height, in blocks, of what they wear on the
 * head. reload() rebuilds the priority-sorted rules from config and starts an asynchronous scan of
 * resource packs into a ModelHeightIndex. That index replaces the shared one only if no later
 * reload() or close() happened in the meantime. offset() takes the larger height of the worn
 * helmet and any HMCCosmetics helmet cosmetic. Each item resolves through the first matching rule,
 * then a per-provider offset, then the pack index, and the item plugins are reached only through
 * reflection.
 */
package org.bralevan.axodisplay.hook;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.components.EquippableComponent;

public final class CosmeticHeightHook {
    private final AxoDisplayPlugin plugin;
    /**
     * Swapped as a whole and never mutated, so a reader sees either the old index or the new one.
     */
    private volatile ModelHeightIndex index = ModelHeightIndex.empty();
    /**
     * Highest priority first; readers iterate it without locking because reload() assigns a new
     * list instead of changing this one.
     */
    private volatile List<ConfigurationSection> rules = List.of();
    /** Descarta índices de cargas asíncronas anteriores al último reload. */
    private final AtomicLong generation = new AtomicLong();
    /**
     * Messages already logged, so a reflection failure repeated on every offset() call is reported
     * once.
     */
    private final Set<String> warned = ConcurrentHashMap.newKeySet();

    public CosmeticHeightHook(AxoDisplayPlugin plugin) { this.plugin = plugin; }

    /**
     * The generation captured here is compared after the asynchronous load: two quick reloads give
     * generations 1 and 2, and only the load that still sees 2 installs its index. The priority
     * sort is stable, so rules with equal priority keep their config order, and a rule without a
     * priority counts as 0.
     */
    public void reload() {
        long current = generation.incrementAndGet();
        rules = plugin.getConfig().getMapList("cosmetic-height.rules").stream()
                .map(CosmeticHeightHook::section)
                .sorted(Comparator.comparingInt((ConfigurationSection r) -> r.getInt("priority")).reversed())
                .toList();
        var packs = new ArrayList<Path>();
        // The data folder is plugins/<name>, so two parents up is the server directory that
        // configured pack paths are resolved against.
        Path server = plugin.getDataFolder().toPath().toAbsolutePath().getParent().getParent();
        for (String configured : plugin.getConfig().getStringList("cosmetic-height.resource-packs")) {
            packs.add(server.resolve(configured).normalize());
        }
        // These default outputs are appended after the configured packs even when they don't
        // exist, since the loader skips missing paths. The loader lets later packs replace entries
        // with the same path, so on a clash these win.
        for (String expected : List.of(
                "plugins/Nexo/pack/pack.zip",
                "plugins/Oraxen/pack/pack.zip",
                "plugins/ItemsAdder/output/generated.zip")) {
            packs.add(server.resolve(expected));
        }
        SchedulerUtil.executeAsync(plugin, () -> {
            ModelHeightIndex candidate = ModelHeightIndex.load(packs, this::warn);
            // A load that finishes after the plugin was disabled is also dropped.
            if (generation.get() == current && plugin.isEnabled()) index = candidate;
        });
    }

    public void close() {
        // Raising the generation makes any load still running discard its result.
        generation.incrementAndGet();
        index = ModelHeightIndex.empty();
    }

    /**
     * Enabled by default. The worn helmet and the HMCCosmetics cosmetic are measured separately
     * and the taller one wins.
     */
    public float offset(Player player) {
        if (!plugin.getConfig().getBoolean("cosmetic-height.enabled", true)) return 0;
        ConfigurationSection offsets = plugin.getConfig().getConfigurationSection("cosmetic-height.offsets");
        // With no rules, no indexed models and no offsets, no item can produce a height, so the
        // reflective lookups are skipped.
        if (rules.isEmpty() && index.isEmpty() && (offsets == null || offsets.getKeys(false).isEmpty())) return 0;
        double height = height(player, player.getInventory().getHelmet());
        ItemStack cosmetic = virtualHelmet(player);
        if (cosmetic != null) height = Math.max(height, height(player, cosmetic));
        return (float) height;
    }

    /**
     * Throws IllegalArgumentException at the first problem. worlds and permission don't count as
     * match criteria, so a rule with only those is rejected.
     */
    public static void validate(ConfigurationSection config) {
        Object configuredRules = config.get("cosmetic-height.rules");
        if (configuredRules != null && !(configuredRules instanceof List<?>)) {
            throw new IllegalArgumentException("cosmetic-height.rules: expected list");
        }
        if (configuredRules instanceof List<?> list && list.stream().anyMatch(value -> !(value instanceof Map<?,?>))) {
            throw new IllegalArgumentException("cosmetic-height.rules: every rule must be a mapping");
        }
        ConfigurationSection offsets = config.getConfigurationSection("cosmetic-height.offsets");
        if (offsets != null) {
            // getValues(true) also returns the nested sections themselves; those are skipped so
            // that only their leaf values must be numbers.
            for (Object value : offsets.getValues(true).values()) {
                if (!(value instanceof ConfigurationSection)
                        && (!(value instanceof Number number) || !Double.isFinite(number.doubleValue()) || number.doubleValue() < 0)) {
                    throw new IllegalArgumentException("cosmetic-height.offsets requires finite nonnegative numbers");
                }
            }
        }
        for (Map<?, ?> mapping : config.getMapList("cosmetic-height.rules")) {
            ConfigurationSection rule = section(mapping);
            // The height must be a real number value, because the instanceof check rejects a
            // numeric string before getDouble could convert it.
            if (!rule.contains("height") || !(rule.get("height") instanceof Number)
                    || !Double.isFinite(rule.getDouble("height")) || rule.getDouble("height") < 0) {
                throw new IllegalArgumentException("cosmetic-height rule requires nonnegative finite height");
            }
            if (List.of("material", "custom-model-data", "custom-model-data-min", "custom-model-data-max",
                    "item-model", "equippable-model", "provider-id").stream().noneMatch(rule::contains)) {
                throw new IllegalArgumentException("cosmetic-height rule requires a match criterion");
            }
        }
    }

    /**
     * All criteria present in a rule must hold. Since rules are sorted, the first full match is
     * the highest-priority one, and its height is returned as is.
     */
    private double height(Player player, ItemStack item) {
        if (item == null || item.getType().isAir()) return 0;
        ItemMeta meta = item.getItemMeta();
        // null when the item has no custom model data, so exact and range criteria never match
        // such an item.
        Integer customModelData = meta != null && meta.hasCustomModelData() ? meta.getCustomModelData() : null;
        String itemModel = meta != null && meta.hasItemModel() ? meta.getItemModel().toString() : "";
        String equippableModel = "";
        if (meta != null && meta.hasEquippable()) {
            EquippableComponent equippable = meta.getEquippable();
            if (equippable.getModel() != null) equippableModel = equippable.getModel().toString();
        }
        String providerId = providerId(item);
        for (ConfigurationSection rule : rules) {
            if (rule.contains("worlds") && !rule.getStringList("worlds").contains(player.getWorld().getName())) continue;
            // A blank or missing permission means no permission check.
            if (!rule.getString("permission", "").isBlank() && !player.hasPermission(rule.getString("permission"))) continue;
            if (rule.contains("material") && !item.getType().name().equalsIgnoreCase(rule.getString("material"))) continue;
            if (rule.contains("item-model") && !itemModel.equals(rule.getString("item-model"))) continue;
            if (rule.contains("equippable-model") && !equippableModel.equals(rule.getString("equippable-model"))) continue;
            if (rule.contains("provider-id") && !providerId.equals(rule.getString("provider-id"))) continue;
            // Compares a boxed Integer, so a null item value never equals the rule's number.
            if (rule.contains("custom-model-data") && !Objects.equals(customModelData, rule.getInt("custom-model-data"))) continue;
            // min and max are inclusive: min 100 with max 199 matches 100 through 199.
            if (rule.contains("custom-model-data-min") && (customModelData == null || customModelData < rule.getInt("custom-model-data-min"))) continue;
            if (rule.contains("custom-model-data-max") && (customModelData == null || customModelData > rule.getInt("custom-model-data-max"))) continue;
            return rule.getDouble("height");
        }
        ConfigurationSection providerOffsets = plugin.getConfig().getConfigurationSection("cosmetic-height.offsets");
        // Offsets are keyed by the full provider id, such as "nexo:" plus the Nexo id. Config
        // paths split on '.', so an id containing a dot is read as nested keys.
        if (providerOffsets != null && !providerId.isBlank() && providerOffsets.contains(providerId)) {
            return providerOffsets.getDouble(providerId);
        }
        String model = itemModel;
        // Without an item model, the provider id is used as the model id, with the ItemsAdder
        // prefix removed so that its namespaced ID remains.
        if (model.isBlank()) model = providerId.startsWith("itemsadder:") ? providerId.substring("itemsadder:".length()) : providerId;
        double result = index.height(model, item.getType().name(), customModelData);
        // Looked up without custom model data, so legacy overrides are never consulted for the
        // equippable model.
        if (!equippableModel.isBlank()) result = Math.max(result, index.height(equippableModel, item.getType().name(), null));
        return result;
    }

    /**
     * Wraps a raw rule mapping in an in-memory YAML section so rules get the same typed getters
     * and defaults as the config. Keys are converted with toString.
     */
    private static ConfigurationSection section(Map<?, ?> map) {
        YamlConfiguration configuration = new YamlConfiguration();
        map.forEach((key, value) -> configuration.set(key.toString(), value));
        return configuration;
    }

    /**
     * Tries Nexo, then Oraxen, then ItemsAdder, and returns "" when none knows the item. A
     * reflective failure is warned and the next provider is tried.
     */
    private String providerId(ItemStack item) {
        for (String[] spec : List.of(new String[]{"Nexo", "com.nexomc.nexo.api.NexoItems", "idFromItem"},
                new String[]{"Oraxen", "io.th0rgal.oraxen.api.OraxenItems", "getIdByItem"})) {
            if (!Bukkit.getPluginManager().isPluginEnabled(spec[0])) continue;
            try {
                Object id = Class.forName(spec[1]).getMethod(spec[2], ItemStack.class).invoke(null, item);
                // A null id means this provider doesn't own the item, so the next one is asked.
                if (id == null) continue;
                return spec[0].toLowerCase(Locale.ROOT) + ":" + id;
            } catch (ReflectiveOperationException | LinkageError error) { warn(spec[0] + " API: " + error.getClass().getSimpleName()); }
        }
        if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
            try {
                Object stack = Class.forName("dev.lone.itemsadder.api.CustomStack").getMethod("byItemStack", ItemStack.class).invoke(null, item);
                // ItemsAdder's answer is final: an unknown item gives "" without checking further.
                return stack != null ? "itemsadder:" + stack.getClass().getMethod("getNamespacedID").invoke(stack) : "";
            } catch (ReflectiveOperationException | LinkageError error) { warn("ItemsAdder API: " + error.getClass().getSimpleName()); }
        }
        return "";
    }

    /**
     * Returns null when HMCCosmetics is disabled, the player has no user there, or any reflective
     * step fails.
     */
    private ItemStack virtualHelmet(Player player) {
        if (!Bukkit.getPluginManager().isPluginEnabled("HMCCosmetics")) return null;
        try {
            Class<?> apiClass = Class.forName("com.hibiscusmc.hmccosmetics.api.HMCCosmeticsAPI");
            Object user = apiClass.getMethod("getUser", UUID.class).invoke(null, player.getUniqueId());
            if (user == null) return null;
            Class<?> slot = Class.forName("com.hibiscusmc.hmccosmetics.cosmetic.CosmeticSlot");
            Object helmet = slot.getField("HELMET").get(null);
            return (ItemStack) user.getClass().getMethod("getUserCosmeticItem", slot).invoke(user, helmet);
        } catch (ReflectiveOperationException | LinkageError error) {
            warn("HMCCosmetics API: " + error.getClass().getSimpleName());
            return null;
        }
    }

    private void warn(String message) {
        // Once 64 distinct messages are stored, new ones are dropped. This can run on the
        // asynchronous load thread through ModelHeightIndex.load, so the set is concurrent.
        if (warned.size() < 64 && warned.add(message)) plugin.getLogger().warning(message);
    }
}
