/*
 * Resolves PlaceholderAPI placeholders under the "axodisplay" identifier, but only for online
 * players whose preferences have finished loading. Voice keys are forwarded to the plugin's
 * placeholder hook. Tag keys need the TAGS module and return Java or Bedrock display text
 * depending on the player's platform. An empty string blanks the placeholder, while null for an
 * unrecognised key leaves the placeholder text unresolved.
 */
package org.bralevan.axodisplay.hook;

import java.util.Locale;
import java.util.Objects;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.TagManager;
import org.bralevan.axodisplay.config.TagTemplate;
import org.bralevan.axodisplay.module.PluginModule;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class AxoDisplayExpansion extends PlaceholderExpansion {
    private final AxoDisplayPlugin plugin;

    public AxoDisplayExpansion(AxoDisplayPlugin plugin) { this.plugin = plugin; }

    @Override public String getIdentifier() { return "axodisplay"; }
    @Override public String getAuthor() { return "ExampleDev"; }
    @Override public String getVersion() { return plugin.getDescription().getVersion(); }
    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads.
     */
    @Override public boolean persist() { return true; }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (offline == null || !plugin.isEnabled()) return "";
        Player player = offline.getPlayer();
        // Offline players and players whose preferences are not loaded get an empty string, so no
        // lookup below reads preference data that is not there.
        if (player == null || !plugin.getPreferencesStore().isLoaded(offline.getUniqueId())) return "";
        // The ROOT locale makes key matching case-insensitive whatever the server's default locale
        // is.
        String key = params.toLowerCase(Locale.ROOT);
        if (key.equals("voice") || key.equals("voice_icon"))
            return plugin.getPlaceholderHook().parse(player, "%axodisplay_voice%");
        // Voice keys are handled before this check, so they still resolve when the TAGS module is
        // off.
        if (!plugin.isModuleEnabled(PluginModule.TAGS)) return "";
        TagManager manager = plugin.getTagManager();
        boolean bedrock = plugin.getBedrockHook().isBedrockPlayer(player);
        return switch (key) {
            // All four keys return the same text, the player's highest tag.
            case "tag", "tag_chat", "tag_tab", "tag_scoreboard" -> manager.getHighestTagForPlayer(player, bedrock);
            case "tags" -> manager.getAllTagsForPlayer(player, bedrock);
            // A player with no selected tag gets an empty string instead of "null".
            case "tag_id" -> Objects.toString(manager.getSelectedTag(player.getUniqueId()), "");
            case "total_tags" -> Integer.toString(manager.getTagTemplates().size());
            case "unlocked_tags" -> Integer.toString(manager.getUnlockedTags(player).size());
            case "purchased_tags" -> Integer.toString(
                    plugin.getPreferencesStore().get(player.getUniqueId()).purchasedTags().size());
            default -> {
                // Unknown keys yield null so the placeholder is left as-is.
                if (!key.startsWith("tag_")) yield null;
                // Explicit cases such as "tag_id" are matched first; any other "tag_" key strips
                // its four-character prefix, so "tag_vip" looks up the tag named "vip".
                TagTemplate tag = manager.getTagByName(key.substring(4));
                // The result is blank when the tag does not exist or the player cannot use it.
                yield tag != null && TagManager.canUseTag(player, tag)
                        ? bedrock ? tag.bedrockDisplay() : tag.javaDisplay() : "";
            }
        };
    }
}
