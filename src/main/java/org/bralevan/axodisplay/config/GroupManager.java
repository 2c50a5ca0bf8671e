/*
 * Loads group templates from grupos.yml, chooses a template for each player and tracks per-player
 * group overrides. load reads English keys with Spanish fallbacks, passes line lists to
 * GroupLineParser and display layers to DisplayLayerParser, and publishes an immutable list sorted
 * by priority. getGroupForPlayer checks the override map first, then permissions in priority
 * order, then the default. A reload and a manager built from a given configuration both replace
 * the volatile fields wholesale. The second constructor shares the previous manager's override
 * map, so assignments survive the swap.
 */
package org.bralevan.axodisplay.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.animation.AnimationManager;
import org.bralevan.axodisplay.util.ConditionUtil;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class GroupManager {
    /**
     * Matches {anim:name} tokens in line text; group 1 is the name, made of letters, digits,
     * underscore and hyphen.
     */
    private static final Pattern ANIMATION_TOKEN =
            Pattern.compile("\\{anim:([a-zA-Z0-9_-]+)}");
    private final AxoDisplayPlugin plugin;
    /**
     * Replaced by a new immutable list on each load, sorted by priority from highest to lowest, so
     * readers iterate a stable snapshot.
     */
    private volatile List<GroupTemplate> groupTemplates = List.of();
    /**
     * Stays null when no groups load. getGroupForPlayer then builds a fallback, except for a null
     * player, where this field is returned directly.
     */
    private volatile GroupTemplate defaultTemplate;
    /**
     * Concurrent map from player UUID to a group name, shared between managers by the second
     * constructor.
     */
    private final Map<UUID, String> playerGroupOverrides;

    public GroupManager(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
        this.playerGroupOverrides = new ConcurrentHashMap<>();
        reload();
    }

    public GroupManager(AxoDisplayPlugin plugin, FileConfiguration configuration,
                        GroupManager previous) {
        this.plugin = plugin;
        this.playerGroupOverrides = previous == null
                ? new ConcurrentHashMap<>()
                : previous.playerGroupOverrides;
        load(configuration);
    }

    public void reload() {
        // The bundled grupos.yml is copied out first, only if absent, so the read below finds a
        // file on first start.
        saveDefaultGruposFile();
        load(ConfigurationCandidate.read(
                this.plugin.getDataFolder().toPath().resolve("grupos.yml")));
    }

    private void load(FileConfiguration config) {
        List<GroupTemplate> loadedTemplates = new ArrayList<>();
        GroupTemplate loadedDefault = null;

        // A groups section wins; grupos is read only when groups is missing.
        ConfigurationSection section = config.getConfigurationSection("groups");
        if (section == null) {
            section = config.getConfigurationSection("grupos");
        }

        if (section != null) {
            for (String groupKey : section.getKeys(false)) {
                ConfigurationSection groupSec = section.getConfigurationSection(groupKey);
                if (groupSec == null) continue;

                // For priority, permission and background colour, the English key wins when
                // present, even if its value is empty.
                int priority = groupSec.contains("priority")
                        ? groupSec.getInt("priority")
                        : groupSec.getInt("prioridad", 0);
                String permission = groupSec.contains("permission")
                        ? groupSec.getString("permission", "")
                        : groupSec.getString("permiso", "");
                String bgColor = groupSec.contains("background-color")
                        ? groupSec.getString("background-color", "")
                        : groupSec.getString("color-fondo", "");

                GroupLineParser.ParsedLines javaParsed = parseLines(
                        groupSec, "lines.java", "lineas.java",
                        "groups." + groupKey + ".lines.java");
                GroupLineParser.ParsedLines bedrock = parseLines(
                        groupSec, "lines.bedrock", "lineas.bedrock",
                        "groups." + groupKey + ".lines.bedrock");

                // If the first pass found no lines, the Spanish path is read again, with warnings
                // labelled under grupos.
                if (javaParsed.lines().isEmpty()) {
                    javaParsed = parseLines(
                            groupSec, "lineas.java", "lineas.java",
                            "grupos." + groupKey + ".lineas.java");
                }
                if (bedrock.lines().isEmpty()) {
                    bedrock = parseLines(
                            groupSec, "lineas.bedrock", "lineas.bedrock",
                            "grupos." + groupKey + ".lineas.bedrock");
                }
                // Bedrock falls back to the Java result, conditions included.
                if (bedrock.lines().isEmpty()) {
                    bedrock = javaParsed;
                }

                String condition = groupSec.getString("condition",
                        groupSec.getString("condicion", ""));
                // A failing group condition becomes the literal false. A blank condition passes
                // validation and stays blank.
                if (!validateCondition(condition, "groups." + groupKey + ".condition")) {
                    condition = "false";
                }
                // The validator receives paths relative to groupSec, such as
                // displayGroups.hat.condition, and prefixes groups.<key> for the warning.
                // display-groups is tried only when displayGroups yields no layers.
                List<DisplayLayerTemplate> displayLayers = DisplayLayerParser.parse(
                        groupSec, "displayGroups",
                        (path, expression) -> validateCondition(
                                expression, "groups." + groupKey + "." + path),
                        message -> this.plugin.getLogger().warning(message));
                if (displayLayers.isEmpty()) {
                    displayLayers = DisplayLayerParser.parse(
                            groupSec, "display-groups",
                            (path, expression) -> validateCondition(
                                    expression, "groups." + groupKey + "." + path),
                            message -> this.plugin.getLogger().warning(message));
                }

                GroupTemplate template = new GroupTemplate(
                        groupKey, priority, permission, bgColor,
                        javaParsed.lines(), bedrock.lines(), condition,
                        javaParsed.conditions(), bedrock.conditions(), displayLayers);
                loadedTemplates.add(template);

                // A group named default, in any case, becomes the default; if several match, the
                // last one in file order wins.
                if (groupKey.equalsIgnoreCase("default")) {
                    loadedDefault = template;
                }
            }
        }

        // The sort is stable, so equal priorities keep file order.
        loadedTemplates.sort(Comparator.comparingInt(GroupTemplate::priority).reversed());
        // Without a default group, the lowest-priority template is used: for priorities 10, 5 and
        // 0 it is the group with priority 0.
        if (loadedDefault == null && !loadedTemplates.isEmpty()) {
            loadedDefault = loadedTemplates.get(loadedTemplates.size() - 1);
        }
        groupTemplates = List.copyOf(loadedTemplates);
        defaultTemplate = loadedDefault;
    }

    /**
     * Edits the file on disk rather than the loaded configuration. It writes the English
     * background-color key, which load prefers over color-fondo, and then reloads from the file.
     * Returns false when the group key is absent (matched case-sensitively) or saving fails.
     */
    public boolean setGroupBackgroundColor(String groupName, String color) {
        File file = new File(this.plugin.getDataFolder(), "grupos.yml");
        FileConfiguration config = YamlConfiguration.loadConfiguration(file);
        String mainNode = config.contains("groups") ? "groups" : "grupos";
        ConfigurationSection section = config.getConfigurationSection(mainNode);

        if (section != null && section.contains(groupName)) {
            config.set(mainNode + "." + groupName + ".background-color", color);
            try {
                config.save(file);
                reload();
                return true;
            } catch (IOException e) {
                this.plugin.getLogger().severe("Fallo al guardar background-color en grupos.yml: " + e.getMessage());
            }
        }
        return false;
    }

    public GroupTemplate getGroupForPlayer(Player player) {
        if (player == null) {
            return defaultTemplate;
        }

        // An override naming a group that no longer exists is removed with remove(key, value), so
        // a newer override set in the meantime is kept.
        String override = this.playerGroupOverrides.get(player.getUniqueId());
        if (override != null) {
            for (GroupTemplate t : this.groupTemplates) {
                if (t.name().equalsIgnoreCase(override)) {
                    return t;
                }
            }
            this.playerGroupOverrides.remove(player.getUniqueId(), override);
        }

        // Groups are tried in priority order and the first match wins. The default group is
        // skipped here, so it is reached only as the fallback. A group matches on its own
        // permission node or on axodisplay.group.<name>.
        for (GroupTemplate t : this.groupTemplates) {
            if (t.name().equalsIgnoreCase("default")) continue;

            if (!t.permission().isEmpty() && player.hasPermission(t.permission())) {
                return t;
            }

            if (player.hasPermission("axodisplay.group." + t.name())) {
                return t;
            }
        }

        // The fallback template is built anew on each call and is not stored.
        return this.defaultTemplate != null ? this.defaultTemplate : createFallbackTemplate();
    }

    /**
     * Returns the smallest sampling interval among layer animations and {anim:...} tokens in layer
     * and group lines. It stays Integer.MAX_VALUE when no group has any layer or token, so callers
     * must handle that value.
     */
    public int getAnimationSampleInterval(AnimationManager animationManager) {
        int minimum = Integer.MAX_VALUE;
        for (GroupTemplate group : this.groupTemplates) {
            for (DisplayLayerTemplate layer : group.displayLayers()) {
                minimum = Math.min(minimum, animationManager.getSamplingInterval(layer.animation()));
                minimum = collectTextAnimationIntervals(
                        layer.javaLines(), animationManager, minimum);
                minimum = collectTextAnimationIntervals(
                        layer.bedrockLines(), animationManager, minimum);
            }
            minimum = collectTextAnimationIntervals(group.javaLines(), animationManager, minimum);
            minimum = collectTextAnimationIntervals(
                    group.bedrockLines(), animationManager, minimum);
        }
        return minimum;
    }

    private int collectTextAnimationIntervals(List<String> lines,
                                              AnimationManager animationManager,
                                              int minimum) {
        for (String line : lines) {
            if (line == null) {
                continue;
            }
            Matcher matcher = ANIMATION_TOKEN.matcher(line);
            // Every token on a line counts: "{anim:a} {anim:b}" checks both a and b.
            while (matcher.find()) {
                minimum = Math.min(minimum,
                        animationManager.getSamplingInterval(matcher.group(1)));
            }
        }
        return minimum;
    }

    /**
     * Built-in template for when no groups are loaded. It is named default, with priority 0, no
     * permission and a transparent background, and its Bedrock lines replace the symbol characters
     * with words.
     */
    private GroupTemplate createFallbackTemplate() {
        List<String> javaLines = List.of(
            "<gradient:#00D2FF:#3A7BD5><bold>%player_name%</bold></gradient>",
            "&f%player_health% &a❤ &7/ &f%statistic_player_kills% &c⚔ &7/ &f%statistic_deaths% &4💀"
        );
        List<String> bedrockLines = List.of(
            "<gradient:#00D2FF:#3A7BD5><bold>%player_name%</bold></gradient>",
            "&f%player_health% &aHP &7/ &f%statistic_player_kills% &cKills &7/ &f%statistic_deaths% &4Muertes"
        );
        return new GroupTemplate(
                "default",
            0,
            "",
            "transparent",
            javaLines,
            bedrockLines
        );
    }

    private GroupLineParser.ParsedLines parseLines(ConfigurationSection group, String path,
                                                   String fallbackPath, String label) {
        Object raw = group.get(path);
        // The fallback key is read only when the primary key is absent and the two keys differ.
        if (raw == null && !path.equals(fallbackPath)) {
            raw = group.get(fallbackPath);
        }
        return GroupLineParser.parse(raw, label,
                (lineIndex, expression) -> validateCondition(
                        expression, label + "[" + lineIndex + "].condition"),
                message -> this.plugin.getLogger().warning(message));
    }

    /**
     * Blank expressions count as valid. A failing one logs its path and returns false, and callers
     * then substitute false.
     */
    private boolean validateCondition(String expression, String path) {
        if (expression == null || expression.isBlank()
                || ConditionUtil.isValidExpression(expression)) {
            return true;
        }
        this.plugin.getLogger().warning(
                "Condición inválida en grupos.yml (" + path
                        + "); se evaluará como falsa.");
        return false;
    }

    private void saveDefaultGruposFile() {
        File file = new File(this.plugin.getDataFolder(), "grupos.yml");
        if (!file.exists()) {
            // replace is false, so an existing file is never overwritten.
            this.plugin.saveResource("grupos.yml", false);
        }
    }

    /**
     * Returns the current immutable snapshot; a later reload does not change a list already
     * returned.
     */
    public List<GroupTemplate> getGroupTemplates() {
        return this.groupTemplates;
    }

    /**
     * A null or blank name clears the override and returns true. Otherwise the group must exist
     * (matched case-insensitively) and the name is stored as given. A null id returns false.
     */
    public boolean setPlayerGroup(UUID playerId, String groupName) {
        if (playerId == null) {
            return false;
        }
        if (groupName == null || groupName.isBlank()) {
            this.playerGroupOverrides.remove(playerId);
            return true;
        }
        boolean exists = this.groupTemplates.stream()
                .anyMatch(group -> group.name().equalsIgnoreCase(groupName));
        if (!exists) {
            return false;
        }
        this.playerGroupOverrides.put(playerId, groupName);
        return true;
    }
}
