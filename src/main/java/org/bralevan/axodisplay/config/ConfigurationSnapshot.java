/*
 * Builds one immutable set of managers from an already validated candidate. The group, tag and
 * animation managers also receive their counterparts from the previous snapshot, or null on the
 * first load. ConfigManager and LanguageManager are both built from the same main config document,
 * which is also kept as yaml.
 */
package org.bralevan.axodisplay.config;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.animation.AnimationManager;
import org.bralevan.axodisplay.lang.LanguageManager;
import org.bukkit.configuration.file.FileConfiguration;

public record ConfigurationSnapshot(FileConfiguration yaml, ConfigManager config, GroupManager groups,
                                    TagManager tags, AnimationManager animations, LanguageManager language) {
    public static ConfigurationSnapshot prepare(AxoDisplayPlugin plugin, ConfigurationCandidate candidate,
                                                ConfigurationSnapshot previous) {
        return new ConfigurationSnapshot(candidate.config(), new ConfigManager(plugin, candidate.config()),
                new GroupManager(plugin, candidate.groups(), previous == null ? null : previous.groups()),
                new TagManager(plugin, candidate.tags(), previous == null ? null : previous.tags()),
                new AnimationManager(plugin, candidate.animations(), previous == null ? null : previous.animations()),
                new LanguageManager(plugin, candidate.config(), candidate.language()));
    }
}
