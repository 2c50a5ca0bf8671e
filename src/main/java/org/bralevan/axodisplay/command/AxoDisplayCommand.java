/*
 * Runs the plugin's one command and its tab completion. Bukkit calls onCommand and onTabComplete,
 * which pass straight to execute and complete. execute hands executeActive to
 * plugin.withConfiguration. executeActive then checks the module state and the CommandPermissions
 * node and routes each subcommand to the plugin's tag, display, tracking or diagnostics managers,
 * answering with LanguageManager messages. Reload and background changes finish asynchronously,
 * and their replies are scheduled back onto the player's entity scheduler or the global one. The
 * shared available check lets help and tab completion list only actions the sender could really
 * run.
 */
package org.bralevan.axodisplay.command;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.TagManager;
import org.bralevan.axodisplay.config.TagTemplate;
import org.bralevan.axodisplay.hook.VanishHook;
import org.bralevan.axodisplay.lang.LanguageManager;
import org.bralevan.axodisplay.model.PlayerDisplay;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bralevan.axodisplay.util.TextUtil;
import org.bukkit.Bukkit;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * One instance serves as both executor and tab completer, and keeps no state except the plugin
 * that reaches every manager.
 */
public final class AxoDisplayCommand implements CommandExecutor, TabCompleter {

    private final AxoDisplayPlugin plugin;

    public AxoDisplayCommand(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * executeActive is not called directly; it is passed as a callback, so
     * plugin.withConfiguration decides when and how it runs.
     */
    public void execute(CommandSender sender, String[] args) {
        plugin.withConfiguration(() -> executeActive(sender, args));
    }

    private void executeActive(CommandSender sender, String[] args) {
        LanguageManager lang = plugin.getLanguageManager();

        // No arguments at all, or an explicit "help", shows the help list, which contains only
        // actions the sender can use.
        if (args.length == 0 || args[0].equalsIgnoreCase("help")) {
            sendHelp(sender, lang);
            return;
        }

        // Lowercasing lets every case label match whatever case was typed, so "Reload" and
        // "RELOAD" both reach the reload branch.
        String sub = args[0].toLowerCase();

        // Reload and module listing need the admin node before the second switch runs. The other
        // subcommands check permission inside their own branch, because the node there depends on
        // whether a target player name was given.
        switch (sub) {
            case "reload":
            case "modules":
            case "modulos":
                if (!CommandPermissions.allows(sender, sub, true)) {
                    sender.sendMessage(lang.getMessage("no-permission"));
                    return;
                }
                break;
        }

        switch (sub) {
            case "reload":
                // whenComplete can fire off the main thread, so the reply is not sent here. It is
                // wrapped in a Runnable and scheduled on the player's entity scheduler, or on the
                // global scheduler for console senders.
                plugin.reloadPluginAsync().whenComplete((result, error) -> {
                    // On exceptional completion result is null, so error is tested first and
                    // result is read only when error is null. Failures show the exception message;
                    // a non-exception failure shows result.message().
                    Runnable feedback = () -> sender.sendMessage(error == null && result.success()
                            ? plugin.getLanguageManager().getMessage("reload-success")
                            : "§cAxoDisplay: " + (error == null ? result.message() : error.getMessage()));
                    if (sender instanceof Player player) {
                        SchedulerUtil.executeEntity(plugin, player, feedback);
                    } else {
                        SchedulerUtil.executeGlobal(plugin, feedback);
                    }
                });
                break;

            case "modules":
            case "modulos":
                sender.sendMessage("§8§m--------------------------------");
                sender.sendMessage("§dAxoDisplay §7- Módulos");
                // Each module shows the configured flag and the live state. For example,
                // configured=true and active=false prints INACTIVO with the dependency/error note,
                // while configured=false prints INACTIVO with the config note.
                for (PluginModule module : PluginModule.values()) {
                    boolean configured = plugin.getConfigManager().isModuleEnabled(module);
                    boolean active = plugin.isModuleEnabled(module);
                    String status = active ? "§aACTIVO" : "§cINACTIVO";
                    String reason = !configured ? " §8(config)" : !active ? " §8(dependencia/error)" : "";
                    sender.sendMessage("§7- §f" + module.displayName() + "§8: " + status + reason);
                }
                sender.sendMessage("§8§m--------------------------------");
                break;

            case "tag":
            case "tags":
                // The TAGS module check comes before the player check, so a console sender gets
                // the module-disabled message rather than player-only when tags are off.
                if (!plugin.isModuleEnabled(PluginModule.TAGS)) {
                    sender.sendMessage(lang.getMessage("module-disabled", "module", PluginModule.TAGS.displayName()));
                    return;
                }
                if (sender instanceof Player player) {
                    if (!CommandPermissions.allows(player, sub, false)) {
                        player.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    // Both "tag" alone and "tag list" list only the tags the player has unlocked;
                    // an empty list gets its own message and no header.
                    if (args.length < 2 || args[1].equalsIgnoreCase("list")) {
                        List<TagTemplate> unlocked = plugin.getTagManager().getUnlockedTags(player);
                        if (unlocked.isEmpty()) {
                            player.sendMessage(lang.getMessage("tag-list-empty"));
                            return;
                        }
                        player.sendMessage(lang.getMessage("tag-list-header"));
                        
                        // Bedrock players see each template's Bedrock text. The chosen text is
                        // parsed and turned back into a legacy-coded string because sendMessage
                        // here takes a plain String.
                        boolean isBedrock = plugin.getBedrockHook().isBedrockPlayer(player);
                        for (TagTemplate t : unlocked) {
                            String display = TextUtil.toLegacy(TextUtil.parse(
                                    isBedrock ? t.bedrockDisplay() : t.javaDisplay()));
                            player.sendMessage(" §7- §f" + t.name() + " §8» " + display);
                        }
                    } else {
                        String tagSub = args[1].toLowerCase();
                        // "clear" and "remove" are handled before any tag lookup, so a tag with
                        // either of those names cannot be selected through this command.
                        if (tagSub.equalsIgnoreCase("clear") || tagSub.equalsIgnoreCase("remove")) {
                            plugin.getTagManager().clearSelectedTag(player.getUniqueId());
                            plugin.getDisplayManager().updateText(player);
                            player.sendMessage(lang.getMessage("tag-clear-success"));
                            return;
                        }
                        // The tag name is the third argument when there is one and the second
                        // otherwise. So "tag select Gold" and "tag Gold" both look up "Gold", and
                        // any second word is ignored once a third is present.
                        String tagName = args.length >= 3 ? args[2] : args[1];
                        TagTemplate targetTag = plugin.getTagManager().getTagByName(tagName);
                        if (targetTag == null) {
                            player.sendMessage(lang.getMessage("tag-not-found", "tag", tagName));
                            return;
                        }
                        // The template's own name, not the typed argument, is stored and echoed.
                        // Calling updateText right after storing the selection makes the new tag
                        // show on the player's display.
                        if (!TagManager.canUseTag(player, targetTag)) {
                            player.sendMessage(lang.getMessage("tag-not-unlocked", "tag", targetTag.name()));
                            return;
                        }
                        plugin.getTagManager().setSelectedTag(player.getUniqueId(), targetTag.name());
                        plugin.getDisplayManager().updateText(player);
                        player.sendMessage(lang.getMessage("tag-select-success", "tag", targetTag.name()));
                    }
                } else {
                    sender.sendMessage(lang.getMessage("player-only"));
                }
                break;

            case "background":
            case "setbackground":
                if (!requireDisplayModule(sender, lang)) return;
                // Changing a background needs the DISPLAY module, the admin background node and
                // both a group and a colour argument; missing arguments print the background help
                // line.
                if (!CommandPermissions.allows(sender, sub, true)) {
                    sender.sendMessage(lang.getMessage("no-permission"));
                    return;
                }
                if (args.length < 3) {
                    sender.sendMessage(lang.getMessage("help-background"));
                    return;
                }
                // Group and colour are lowercased before the async call, and the success message
                // echoes those lowercased forms.
                String groupName = args[1].toLowerCase();
                String colorName = args[2].toLowerCase();
                plugin.changeGroupBackgroundAsync(groupName, colorName).whenComplete((result, error) -> {
                    Runnable feedback = () -> sender.sendMessage(error == null && result.success()
                            ? plugin.getLanguageManager().getMessage("background-success",
                                    "group", groupName, "color", colorName)
                            : "§cAxoDisplay: " + (error == null ? result.message() : error.getMessage()));
                    if (sender instanceof Player player) {
                        SchedulerUtil.executeEntity(plugin, player, feedback);
                    } else {
                        SchedulerUtil.executeGlobal(plugin, feedback);
                    }
                });
                break;

            case "hide":
            case "invisible":
                if (!requireDisplayModule(sender, lang)) return;
                // With a name argument the admin node applies and the admin-hidden flag is set.
                // Without one, only a player sender can act, using the player node on the separate
                // self-hidden flag.
                Player targetHide;
                boolean isOtherHide = false;
                if (args.length >= 2) {
                    if (!CommandPermissions.allows(sender, sub, true)) {
                        sender.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    targetHide = Bukkit.getPlayer(args[1]);
                    if (targetHide == null || !targetHide.isOnline()) {
                        sender.sendMessage(lang.getMessage("player-not-found"));
                        return;
                    }
                    isOtherHide = true;
                } else {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage(lang.getMessage("player-only"));
                        return;
                    }
                    if (!CommandPermissions.allows(p, sub, false)) {
                        p.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    targetHide = p;
                }
                // Both setters return whether the state changed. false means the target was
                // already hidden by that flag, which picks the "already" message over the success
                // one.
                boolean changedHide = isOtherHide
                        ? plugin.getDisplayManager().setAdminHidden(targetHide, true)
                        : plugin.getDisplayManager().setSelfHidden(targetHide, true);
                if (changedHide) {
                    if (isOtherHide) {
                        sender.sendMessage(lang.getMessage("hide-success", "player", targetHide.getName()));
                    } else {
                        sender.sendMessage(lang.getMessage("hide-self-success"));
                    }
                } else if (isOtherHide) {
                    sender.sendMessage(lang.getMessage("hide-already", "player", targetHide.getName()));
                } else {
                    sender.sendMessage(lang.getMessage("hide-self-already"));
                }
                break;

            case "show":
            case "visible":
                if (!requireDisplayModule(sender, lang)) return;
                // Mirrors hide with the same two paths, but clears the flag instead of setting it.
                Player targetShow;
                boolean isOtherShow = false;
                if (args.length >= 2) {
                    if (!CommandPermissions.allows(sender, sub, true)) {
                        sender.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    targetShow = Bukkit.getPlayer(args[1]);
                    if (targetShow == null || !targetShow.isOnline()) {
                        sender.sendMessage(lang.getMessage("player-not-found"));
                        return;
                    }
                    isOtherShow = true;
                } else {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage(lang.getMessage("player-only"));
                        return;
                    }
                    if (!CommandPermissions.allows(p, sub, false)) {
                        p.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    targetShow = p;
                }
                // Showing clears only the flag that matches the path. An admin-hidden player who
                // runs show on themselves changes only the self-hidden flag.
                boolean changedShow = isOtherShow
                        ? plugin.getDisplayManager().setAdminHidden(targetShow, false)
                        : plugin.getDisplayManager().setSelfHidden(targetShow, false);
                if (changedShow) {
                    if (isOtherShow) {
                        sender.sendMessage(lang.getMessage("show-success", "player", targetShow.getName()));
                    } else {
                        sender.sendMessage(lang.getMessage("show-self-success"));
                    }
                } else if (isOtherShow) {
                    sender.sendMessage(lang.getMessage("show-already", "player", targetShow.getName()));
                } else {
                    sender.sendMessage(lang.getMessage("show-self-already"));
                }
                break;

            case "toggle":
                if (!requireDisplayModule(sender, lang)) return;
                // A named target goes through toggleAdminDisplay and the sender alone through
                // toggleDisplay. Each returns true when the display ends up on, which picks the
                // matching on/off message.
                if (args.length >= 2) {
                    if (!CommandPermissions.allows(sender, sub, true)) {
                        sender.sendMessage(lang.getMessage("no-permission"));
                        return;
                    }
                    Player target = Bukkit.getPlayer(args[1]);
                    if (target != null && target.isOnline()) {
                        boolean enabledTarget = plugin.getDisplayManager().toggleAdminDisplay(target);
                        if (enabledTarget) {
                            sender.sendMessage(lang.getMessage("toggle-other-on", "player", target.getName()));
                        } else {
                            sender.sendMessage(lang.getMessage("toggle-other-off", "player", target.getName()));
                        }
                    } else {
                        sender.sendMessage(lang.getMessage("player-not-found"));
                    }
                } else {
                    if (sender instanceof Player player) {
                        if (!CommandPermissions.allows(player, sub, false)) {
                            player.sendMessage(lang.getMessage("no-permission"));
                            return;
                        }
                        boolean enabledSelf = plugin.getDisplayManager().toggleDisplay(player);
                        if (enabledSelf) {
                            player.sendMessage(lang.getMessage("toggle-self-on"));
                        } else {
                            player.sendMessage(lang.getMessage("toggle-self-off"));
                        }
                    } else {
                        sender.sendMessage(lang.getMessage("player-only"));
                    }
                }
                break;

            case "debug":
                // Debug always needs the admin debug node, even when the sender inspects only
                // themselves.
                if (!CommandPermissions.allows(sender, sub, true)) {
                    sender.sendMessage(lang.getMessage("no-permission"));
                    return;
                }
                // A second argument of "metrics" is handled before any player lookup, so it is
                // never taken as a player name.
                if (args.length >= 2 && args[1].equalsIgnoreCase("metrics")) {
                    sendRuntimeMetrics(sender);
                    break;
                }
                Player targetPlayer;
                if (args.length >= 2) {
                    targetPlayer = Bukkit.getPlayer(args[1]);
                    // Only a null lookup is rejected here. Unlike hide and show, there is no
                    // separate isOnline test.
                    if (targetPlayer == null) {
                        sender.sendMessage(lang.getMessage("player-not-found"));
                        return;
                    }
                } else {
                    if (!(sender instanceof Player p)) {
                        sender.sendMessage(lang.getMessage("player-only"));
                        return;
                    }
                    targetPlayer = p;
                }
                boolean isBedrock = plugin.getBedrockHook().isBedrockPlayer(targetPlayer);
                boolean toggledOff = plugin.getDisplayManager().isToggledOff(targetPlayer.getUniqueId());
                boolean adminHidden = plugin.getDisplayManager().isAdminHidden(targetPlayer.getUniqueId());
                PlayerDisplay display = plugin.getDisplayManager().getDisplay(targetPlayer);
                int viewersCount = plugin.getTrackingManager().getViewerTracker().getViewers(targetPlayer.getUniqueId()).size();
                sender.sendMessage(lang.getMessage("debug-header"));
                sender.sendMessage(lang.getMessage("debug-player", "player", targetPlayer.getName()));
                sender.sendMessage(lang.getMessage("debug-platform", "platform", isBedrock ? "Bedrock (Geyser/Floodgate)" : "Java Edition"));
                sender.sendMessage(lang.getMessage("debug-toggled", "toggled", String.valueOf(toggledOff)));
                // The display counts as active only when it exists, is valid and is not
                // admin-hidden; the self-hidden flag is not part of this check. The viewer count
                // comes from the tracking manager's viewer tracker.
                sender.sendMessage(lang.getMessage("debug-display", "active", 
                        (display != null && display.isValid() && !adminHidden) ? "Sí (ID: " + display.getEntityId() + ", Viewers: " + viewersCount + ")" : "No (Oculto/Inactivo)"));
                // Vanish details are gathered only while the VANISH module is active; otherwise a
                // fixed inactive line is sent.
                if (plugin.isModuleEnabled(PluginModule.VANISH)) {
                    for (String detail : VanishHook.getDebugDetails(targetPlayer)) {
                        sender.sendMessage("§7[Vanish] §f" + detail);
                    }
                } else {
                    sender.sendMessage("§7[Vanish] §cMódulo inactivo");
                }
                break;

            // Any unrecognised subcommand falls back to the help list, not an error.
            default:
                sendHelp(sender, lang);
                break;
        }
    }

    /**
     * At the first position, actions are filtered by typed prefix and by available; "help" is
     * offered on a prefix match alone. "modulos" is accepted by execute but is not in this list.
     */
    public Collection<String> complete(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 1) {
            String partial = args[0].toLowerCase(Locale.ROOT);
            for (String action : List.of("reload", "modules", "tag", "tags", "background",
                    "setbackground", "hide", "invisible", "show", "visible", "toggle", "debug")) {
                if (action.startsWith(partial) && available(sender, action)) {
                    completions.add(action);
                }
            }
            if ("help".startsWith(partial)) completions.add("help");
            return completions;
        }

        // An empty args array stops here with no suggestions.
        if (args.length < 2) return completions;
        String action = args[0].toLowerCase(Locale.ROOT);
        // Later positions are completed only for an action the sender could run, so hidden actions
        // leak no group, tag or player names.
        if (!available(sender, action)) return completions;
        String partial = args[args.length - 1].toLowerCase(Locale.ROOT);

        // The player tag node returns false for non-Player senders in CommandPermissions, so the
        // Player cast below is reached only by players. Position 2 offers the select/clear/list
        // options plus tag names; position 3 is completed only after "select".
        if ((action.equals("tag") || action.equals("tags"))
                && CommandPermissions.allows(sender, action, false)
                && (args.length == 2 || (args.length == 3 && args[1].equalsIgnoreCase("select")))) {
            if (args.length == 2) {
                for (String option : List.of("select", "clear", "list")) {
                    if (option.startsWith(partial)) completions.add(option);
                }
            }
            for (TagTemplate tag
                    : plugin.getTagManager().getUnlockedTags((Player) sender)) {
                if (tag.name().toLowerCase(Locale.ROOT).startsWith(partial)) {
                    completions.add(tag.name());
                }
            }
            return completions;
        }

        // For background the otherPlayer flag does not change the node, so passing false still
        // checks the admin background node.
        if (("background".equals(action) || "setbackground".equals(action))
                && CommandPermissions.allows(sender, action, false)) {
            // Position 2 lists group template names and position 3 lists ColorUtil.COLOR_NAMES,
            // both filtered by case-insensitive prefix.
            if (args.length == 2) {
                for (org.bralevan.axodisplay.config.GroupTemplate group
                        : plugin.getGroupManager().getGroupTemplates()) {
                    if (group.name().toLowerCase(Locale.ROOT).startsWith(partial)) {
                        completions.add(group.name());
                    }
                }
            } else if (args.length == 3) {
                for (String color : ColorUtil.COLOR_NAMES) {
                    if (color.toLowerCase(Locale.ROOT).startsWith(partial)) completions.add(color);
                }
            }
            return completions;
        }

        // Online player names are suggested only at position 2, and only to senders holding the
        // admin node for that action, since naming a target needs it.
        if (args.length == 2 && List.of("hide", "invisible", "show", "visible", "toggle", "debug").contains(action)
                && CommandPermissions.allows(sender, action, true)) {
            if ("debug".equals(action) && "metrics".startsWith(partial)) {
                completions.add("metrics");
            }
            for (Player player : Bukkit.getOnlinePlayers()) {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(partial)) {
                    completions.add(player.getName());
                }
            }
        }
        return completions;
    }

    /**
     * An action is available when its module is enabled and the sender holds either its player
     * node or, for all actions except tags, its admin node. For example, a console sender with
     * axodisplay.admin.hide fails the player check, because player nodes need a Player, but passes
     * the admin check.
     */
    private boolean available(CommandSender sender, String action) {
        boolean tags = action.equals("tag") || action.equals("tags");
        if (tags && !plugin.isModuleEnabled(PluginModule.TAGS)) return false;
        if (List.of("toggle", "hide", "invisible", "show", "visible", "background", "setbackground")
                .contains(action) && !plugin.isModuleEnabled(PluginModule.DISPLAY)) return false;
        return CommandPermissions.allows(sender, action, false)
                || !tags && CommandPermissions.allows(sender, action, true);
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text, even for bad input.
     */
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        execute(sender, args);
        return true;
    }

    /**
     * complete returns a Collection, and the interface needs a List, so the result is copied.
     */
    public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String alias, String[] args) {
        return new ArrayList<>(complete(sender, args));
    }

    /**
     * Help lines come in this fixed order, one "help-<action>" message per available action, and
     * aliases are not listed.
     */
    private void sendHelp(CommandSender sender, LanguageManager lang) {
        sender.sendMessage(lang.getMessage("help-header"));
        for (String action : List.of("tag", "toggle", "reload", "modules",
                "background", "hide", "show", "debug")) {
            if (available(sender, action)) {
                sender.sendMessage(lang.getMessage("help-" + action));
            }
        }
    }

    /**
     * The live display, tracking-session and online-player counts are passed into snapshot when
     * the command runs, alongside the totals gathered since start-up.
     */
    private void sendRuntimeMetrics(CommandSender sender) {
        org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics.Snapshot snapshot = plugin.getRuntimeDiagnostics().snapshot(
                plugin.getDisplayManager().getActiveDisplayCount(),
                plugin.getTrackingManager().getViewerTracker().getSessionCount(),
                Bukkit.getOnlinePlayers().size(),
                5
        );
        sender.sendMessage("§8[§bAxoDisplay§8] §fMétricas acumuladas desde el último inicio:");
        sender.sendMessage("§7Jugadores: §f" + snapshot.onlinePlayers() + " §7Displays activos: §f" + snapshot.activeDisplays() + " §7Sesiones de seguimiento: §f" + snapshot.trackingSessions());
        sender.sendMessage("§7Paquetes: spawn=§f" + snapshot.spawnPackets() + " §7metadata=§f" + snapshot.metadataPackets() + " §7destroy=§f" + snapshot.destroyPackets() + " §7passengers=§f" + snapshot.passengerPackets() + " §7total=§f" + snapshot.totalDisplayPackets());
        sender.sendMessage("§7Renderizados de texto: §f" + snapshot.textUpdates() + " §7promedio=§f" + snapshot.averageTextUpdateMicros() + " µs §7saltos sin observadores=§f" + snapshot.skippedUnobservedTargets());
        // The per-viewer packet line is sent only when at least one viewer was recorded, with
        // entries joined by a grey separator.
        if (!snapshot.topViewers().isEmpty()) {
            String top = snapshot.topViewers().stream()
                    .map(viewer -> viewer.name() + "=" + viewer.packets())
                    .collect(java.util.stream.Collectors.joining(" §7| §f"));
            sender.sendMessage("§7Paquetes por observador: §f" + top);
        }
        sendTiming(sender, "pasada", snapshot.refreshPass());
        sendTiming(sender, "tracking por objetivo", snapshot.trackingReconcile());
        sendTiming(sender, "render por contexto", snapshot.observerRender());
        sendTiming(sender, "envío metadata", snapshot.metadataSend());
    }

    /**
     * Prints one line per timing with call count, average and maximum, both in microseconds.
     */
    private void sendTiming(
            CommandSender sender,
            String label,
            org.bralevan.axodisplay.diagnostics.RuntimeDiagnostics.TimingSnapshot timing
    ) {
        sender.sendMessage("§7" + label + ": llamadas=§f" + timing.calls()
                + " §7promedio=§f" + timing.averageMicros()
                + " µs §7máximo=§f" + timing.maximumMicros() + " µs");
    }

    /**
     * Sends the module-disabled message before returning false, so each calling branch only has to
     * return.
     */
    private boolean requireDisplayModule(CommandSender sender, LanguageManager lang) {
        if (plugin.isModuleEnabled(PluginModule.DISPLAY)) {
            return true;
        }
        sender.sendMessage(lang.getMessage("module-disabled", "module", PluginModule.DISPLAY.displayName()));
        return false;
    }
}
