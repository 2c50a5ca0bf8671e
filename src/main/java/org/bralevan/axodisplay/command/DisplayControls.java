/*
 * Handles two subcommands: one reads or sets a player's viewing preferences, the other sets
 * per-layer glow overrides. Each finds the target player, checks permission, then does its work on
 * that target's entity scheduler. Whether another player is named depends on the argument count
 * past an index set by the action, and that also decides which permission is checked. Replies go
 * through feedback, which picks the sender's scheduler. Changes are written to the preferences
 * store and then tracking or display text is refreshed.
 */
package org.bralevan.axodisplay.command;

import java.util.List;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.DisplayLayerTemplate;
import org.bralevan.axodisplay.display.GlowStyle;
import org.bralevan.axodisplay.model.DisplayLayerInstance;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.preferences.PlayerPreferences;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class DisplayControls {
    private DisplayControls() {}

    public static void preferences(AxoDisplayPlugin plugin, CommandSender sender, String[] args) {
        // "get" puts the optional player at args[2]; the set form "<key> <value> [player]" puts it
        // at args[3]. Example: "preferences seeothers true Steve" has length 4, 4 > 3, so Steve is
        // the target.
        boolean get = args.length >= 2 && args[1].equalsIgnoreCase("get");
        int targetIndex = get ? 2 : 3;
        boolean other = args.length > targetIndex;
        if (!CommandPermissions.allows(sender, "preferences", other)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return;
        }
        // A console sender that names no player gets null here and is told the player was not
        // found.
        Player target = other ? Bukkit.getPlayer(args[targetIndex]) : sender instanceof Player p ? p : null;
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        SchedulerUtil.executeEntity(plugin, target, () -> {
            // Preferences not yet loaded are neither read nor written.
            if (!plugin.getPreferencesStore().isLoaded(target.getUniqueId())) {
                feedback(plugin, sender, "§eDatos cargando");
                return;
            }
            // Any second argument other than "get" is treated as a key and must pass the key and
            // boolean checks below.
            if (args.length >= 2 && !args[1].equalsIgnoreCase("get")) {
                String key = args[1].toLowerCase(java.util.Locale.ROOT);
                if (!List.of("seeothers", "showown", "showothers").contains(key)
                        || args.length < 3 || !List.of("true", "false").contains(args[2].toLowerCase(java.util.Locale.ROOT))) {
                    feedback(plugin, sender, "§e/ad preferences <seeothers|showown|showothers> <true|false> [player]");
                    return;
                }
                plugin.getPreferencesStore().update(target.getUniqueId(), v -> v.withViewing(key, Boolean.parseBoolean(args[2])));
                // Both directions are refreshed because the keys affect what this player sees and
                // whether they are shown to others.
                plugin.getTrackingManager().updateTrackingForViewer(target);
                plugin.getTrackingManager().updateTrackingForTarget(target);
            }
            // Read after any update so the reply shows the new values.
            PlayerPreferences p = plugin.getPreferencesStore().get(target.getUniqueId());
            feedback(plugin, sender, "§b" + target.getName() + " §fseeothers=" + p.seeOthers()
                    + " showown=" + p.showOwn() + " showothers=" + p.showOthers());
        });
    }

    public static void glow(AxoDisplayPlugin plugin, CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage("§e/ad glow <get|fixed|rainbow|gradient|preset|clear> <layer> [value] [player]");
            return;
        }
        String action = args[1].toLowerCase(java.util.Locale.ROOT);
        // "get" takes no layer, so the player sits at 2; "clear" takes a layer, so 3; the rest
        // take a layer and a value, so 4. Example: "glow fixed helmet red Steve" has length 5 > 4.
        int targetIndex = action.equals("get") ? 2 : action.equals("clear") ? 3 : 4;
        boolean other = args.length > targetIndex;
        if (!CommandPermissions.allows(sender, "glow", other)) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("no-permission"));
            return;
        }
        Player target = other ? Bukkit.getPlayer(args[targetIndex]) : sender instanceof Player p ? p : null;
        if (target == null) {
            sender.sendMessage(plugin.getLanguageManager().getMessage("player-not-found"));
            return;
        }
        SchedulerUtil.executeEntity(plugin, target, () -> {
            try {
                // Each validation failure in this block is thrown as IllegalArgumentException and
                // sent back in red by the catch.
                if (!plugin.getPreferencesStore().isLoaded(target.getUniqueId())) throw new IllegalArgumentException("Datos cargando");
                if (action.equals("get")) {
                    feedback(plugin, sender, plugin.getPreferencesStore().get(target.getUniqueId()).glowOverrides().toString());
                    return;
                }
                if (args.length < 3) throw new IllegalArgumentException("Falta layer");
                PlayerDisplay display = plugin.getDisplayManager().getDisplay(target);
                DisplayLayerInstance layer = display == null ? null : display.getLayer(args[2]);
                // The layer must exist in the target's current display and must not be a TEXT
                // layer.
                if (layer == null || layer.template().type() == DisplayLayerTemplate.Type.TEXT) {
                    throw new IllegalArgumentException("Glow requiere una capa ITEM o BLOCK activa");
                }
                String spec = null;
                if (!action.equals("clear")) {
                    if (args.length < 4) throw new IllegalArgumentException("Falta valor");
                    spec = switch (action) {
                        case "fixed" -> "fixed:" + args[3];
                        case "rainbow" -> "rainbow:" + args[3];
                        case "gradient" -> "gradient:1:" + args[3];
                        // A preset name is looked up under glow-presets in the config, with an
                        // empty default when it is absent.
                        case "preset" -> plugin.getConfig().getString("glow-presets." + args[3], "");
                        default -> throw new IllegalArgumentException("Acción glow inválida");
                    };
                    // Called only to validate; its result is discarded, and only an
                    // IllegalArgumentException from it is caught and reported.
                    GlowStyle.parse(spec);
                }
                // Copied into an effectively final local for the lambda; for "clear" it stays
                // null.
                String result = spec;
                plugin.getPreferencesStore().update(target.getUniqueId(), v -> v.withGlow(args[2], result));
                plugin.getDisplayManager().updateText(target);
                feedback(plugin, sender, "§aGlow actualizado");
            } catch (IllegalArgumentException e) {
                feedback(plugin, sender, "§c" + e.getMessage());
            }
        });
    }

    private static void feedback(AxoDisplayPlugin plugin, CommandSender sender, String text) {
        // Player senders are messaged on their own entity scheduler, and any other sender on the
        // global one.
        if (sender instanceof Player p) SchedulerUtil.executeEntity(plugin, p, () -> p.sendMessage(text));
        else SchedulerUtil.executeGlobal(plugin, () -> sender.sendMessage(text));
    }
}
