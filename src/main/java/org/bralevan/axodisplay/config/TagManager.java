/*
 * Loads tag definitions from tags.yml into an immutable list sorted by priority, and decides which
 * tag text each player shows. Both reload and the loading constructor run the static prepare step
 * before apply replaces the volatile list. In reload a malformed file therefore throws before the
 * config or the list changes. A player's chosen tag is kept in the plugin's preferences store when
 * one exists, and otherwise in an in-memory map that a rebuilt manager can take over from the one
 * before it. Display lookups first recheck the player's choice, then fall back to the first usable
 * tag in priority order.
 */
package org.bralevan.axodisplay.config;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.module.PluginModule;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class TagManager {

    private final AxoDisplayPlugin plugin;
    /**
     * Replaced as a whole by apply and disable and never changed in place, so readers that iterate
     * it see one consistent list.
     */
    private volatile List<TagTemplate> tagTemplates = List.of();
    /**
     * Holds tag names by player UUID for when the plugin or its preferences store is absent; get
     * and put use it only in that case.
     */
    private final Map<UUID, String> selectedTags;
    private File file;
    private FileConfiguration config;

    public TagManager(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
        this.selectedTags = new ConcurrentHashMap<>();
    }

    public TagManager(AxoDisplayPlugin plugin, FileConfiguration candidate, TagManager previous) {
        this.plugin = plugin;
        // The map is shared with the previous manager, not copied, so in-memory choices carry over
        // to the new one.
        this.selectedTags = previous == null ? new ConcurrentHashMap<>() : previous.selectedTags;
        this.config = candidate;
        // prepare throws on a malformed candidate, so construction fails instead of yielding a
        // half-loaded manager.
        apply(prepare(candidate));
    }

    public void disable() {
        tagTemplates = List.of();
        config = null;
    }

    /**
     * Resolves tags.yml in the data folder once, and copies the bundled default when the file is
     * missing; any load error is rethrown with a "tags.yml:" prefix.
     */
    public void reload() {
        if (file == null) {
            file = new File(plugin.getDataFolder(), "tags.yml");
        }
        if (!file.exists()) plugin.saveResource("tags.yml", false);
        YamlConfiguration candidate = new YamlConfiguration();
        try {
            candidate.load(file);
        } catch (Exception error) {
            throw new IllegalArgumentException("tags.yml: " + error.getMessage(), error);
        }
        // Validation runs before config is assigned, so a failure leaves both config and templates
        // unchanged.
        List<TagTemplate> prepared = prepare(candidate);
        config = candidate;
        apply(prepared);
    }

    /**
     * Throws when tags, or any entry under it, is not a mapping, when permission, java or bedrock
     * is not a string, or when priority is not an Integer. Missing values default to priority 99,
     * an empty permission that everyone passes, and bedrock text equal to the java text.
     */
    public static List<TagTemplate> prepare(FileConfiguration config) {
        List<TagTemplate> loadedTemplates = new ArrayList<>();
        if (config.contains("tags") && !config.isConfigurationSection("tags")) {
            throw new IllegalArgumentException("tags.yml: tags: expected a mapping");
        }
        ConfigurationSection section = config.getConfigurationSection("tags");
        
        if (section != null) {
            for (String key : section.getKeys(false)) {
                ConfigurationSection tagSec = section.getConfigurationSection(key);
                if (tagSec == null) throw new IllegalArgumentException("tags.yml: tags." + key + ": expected a mapping");
                for (String field : List.of("permission", "java", "bedrock")) {
                    if (tagSec.contains(field) && !(tagSec.get(field) instanceof String)) {
                        throw new IllegalArgumentException("tags.yml: tags." + key + "." + field + ": expected text");
                    }
                }
                if (tagSec.contains("priority") && !(tagSec.get("priority") instanceof Integer)) {
                    throw new IllegalArgumentException("tags.yml: tags." + key + ".priority: expected an integer");
                }
                int priority = tagSec.getInt("priority", 99);
                String permission = tagSec.getString("permission", "");
                String javaDisplay = tagSec.getString("java", "");
                String bedrockDisplay = tagSec.getString("bedrock", javaDisplay);
                
                loadedTemplates.add(new TagTemplate(
                    key,
                    priority,
                    permission,
                    javaDisplay,
                    bedrockDisplay
                ));
            }
        }
        // The sort is stable and ascending, so priority 1 comes before 99 and equal priorities
        // keep their file order.
        loadedTemplates.sort(Comparator.comparingInt(TagTemplate::priority));
        return List.copyOf(loadedTemplates);
    }

    public void apply(List<TagTemplate> templates) { tagTemplates = List.copyOf(templates); }

    public List<TagTemplate> getTagTemplates() {
        return tagTemplates;
    }

    /**
     * Matches ignoring case and returns the first hit in priority order; a null or empty name
     * returns null.
     */
    public TagTemplate getTagByName(String name) {
        if (name == null || name.isEmpty()) return null;
        for (TagTemplate tag : tagTemplates) {
            if (tag.name().equalsIgnoreCase(name)) {
                return tag;
            }
        }
        return null;
    }

    public List<TagTemplate> getUnlockedTags(Player player) {
        List<TagTemplate> unlocked = new ArrayList<>();
        if (player == null) return unlocked;

        for (TagTemplate tag : tagTemplates) {
            if (canUseTag(player, tag)) {
                unlocked.add(tag);
            }
        }
        return unlocked;
    }

    /**
     * For example, a player who chose "vip" and still passes its permission gets vip's text.
     * Otherwise the first tag in priority order that they can use is returned, or "" if there is
     * none.
     */
    public String getHighestTagForPlayer(Player player, boolean isBedrock) {
        if (player == null) return "";
        UUID uuid = player.getUniqueId();

        // This may clear a choice that no longer exists or is no longer permitted, before that
        // choice is read.
        revalidateSelectedTag(player); // Lazy check
        
        String selected = getSelectedTag(uuid);
        if (selected != null && !selected.isEmpty()) {
            TagTemplate selTemplate = getTagByName(selected);
            if (selTemplate != null && canUseTag(player, selTemplate)) {
                return isBedrock ? selTemplate.bedrockDisplay() : selTemplate.javaDisplay();
            }
        }
        
        for (TagTemplate tag : tagTemplates) {
            if (canUseTag(player, tag)) {
                return isBedrock ? tag.bedrockDisplay() : tag.javaDisplay();
            }
        }
        return "";
    }

    /**
     * Joins the text of every unlocked tag in priority order with single spaces and no trailing
     * space.
     */
    public String getAllTagsForPlayer(Player player, boolean isBedrock) {
        if (player == null) return "";
        List<TagTemplate> unlocked = getUnlockedTags(player);
        if (unlocked.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < unlocked.size(); i++) {
            TagTemplate tag = unlocked.get(i);
            sb.append(isBedrock ? tag.bedrockDisplay() : tag.javaDisplay());
            if (i < unlocked.size() - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Stores the template's own name rather than the caller's casing; an unknown name returns
     * false and stores nothing.
     */
    public boolean setSelectedTag(UUID uuid, String tagName) {
        TagTemplate tag = getTagByName(tagName);
        if (tag == null) return false;
        
        if (plugin != null && plugin.getPreferencesStore() != null) {
            plugin.getPreferencesStore().update(uuid, p -> p.withTag(tag.name()));
        } else {
            selectedTags.put(uuid, tag.name());
        }
        return true;
    }

    /**
     * Clears both stores, so no in-memory leftover can return once the preferences store goes
     * away.
     */
    public void clearSelectedTag(UUID uuid) {
        if (plugin != null && plugin.getPreferencesStore() != null) {
            plugin.getPreferencesStore().update(uuid, p -> p.withTag(null));
        }
        selectedTags.remove(uuid);
    }

    /**
     * When a preferences store exists, the in-memory map is not consulted at all.
     */
    public String getSelectedTag(UUID uuid) {
        if (plugin != null && plugin.getPreferencesStore() != null) {
            return plugin.getPreferencesStore().get(uuid).selectedTag();
        }
        return selectedTags.get(uuid);
    }

    /**
     * A tag with an empty permission is open to all, and axodisplay.admin.tags unlocks every tag.
     */
    public static boolean canUseTag(Player player, TagTemplate tag) {
        return tag.permission().isEmpty() || player.hasPermission(tag.permission()) || player.hasPermission("axodisplay.admin.tags");
    }

    public void revalidateSelectedTag(Player player) {
        // With the tags module disabled the choice is left alone; with no plugin the check still
        // runs.
        if (plugin != null && !plugin.isModuleEnabled(PluginModule.TAGS)) return;

        String selected = getSelectedTag(player.getUniqueId());
        if (selected == null) return;

        TagTemplate tag = getTagByName(selected);
        if (tag == null || !canUseTag(player, tag)) {
            clearSelectedTag(player.getUniqueId());
        }
    }

    /**
     * Affects only the in-memory map; choices kept in the preferences store stay put.
     */
    public void forgetPlayer(UUID uuid) {
        selectedTags.remove(uuid);
    }
}
