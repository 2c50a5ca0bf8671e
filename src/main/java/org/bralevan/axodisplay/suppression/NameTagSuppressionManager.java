/*
 * Hides the vanilla name tag above players and restores it, sending each request through the TAB
 * hook when it is installed and otherwise through a scoreboard team set to never show name tags. A
 * volatile active flag, set by start and cleared by stop, is combined with the config toggle to
 * decide whether hiding happens. refreshAll applies that decision to every online player on that
 * player's entity scheduler. The Lunar Client hook is called on both the hide and the show path,
 * whichever channel is used.
 */
package org.bralevan.axodisplay.suppression;

import java.util.logging.Logger;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.hook.LunarClientHook;
import org.bralevan.axodisplay.hook.TabPluginHook;
import org.bralevan.axodisplay.util.SchedulerUtil;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

/**
 * Модуль скрытия vanilla-ника над головами игроков.
 * Приоритет каналов:
 * 1) TAB API (если установлен)
 * 2) Scoreboard Team fallback
 */
public final class NameTagSuppressionManager {

    /**
     * Name of the fallback team. hideOnScoreboard skips this team when it looks for other
     * memberships, so hiding an already hidden player re-applies the option instead of returning
     * early.
     */
    private static final String TEAM_NAME = "axodisplay_hide";

    private final AxoDisplayPlugin plugin;
    private final Logger logger;
    /**
     * Volatile because start and stop write it while scheduled tasks read it through
     * shouldHideNametag.
     */
    private volatile boolean active;

    public NameTagSuppressionManager(AxoDisplayPlugin plugin, Logger logger) {
        this.plugin = plugin;
        this.logger = logger;
    }

    public void hideNametag(Player player) {
        if (player == null || !player.isOnline()) {
            return;
        }
        // This check is repeated even when the call comes from refreshAll, so a stop that lands
        // between scheduling and running turns the hide into a no-op.
        if (!shouldHideNametag()) {
            return;
        }

        // init is called before every isInstalled check on both the hide and the show path.
        TabPluginHook.init(plugin);
        if (TabPluginHook.isInstalled()) {
            TabPluginHook.hideNametag(player);
        } else {
            // The player's name is the team entry key. The update is scheduled, so it has not been
            // applied yet when this method returns.
            updateScoreboards(player.getName(), true);
        }

        // Доп. совместимость с Lunar Client при любом канале реализации ника.
        LunarClientHook.disableLunarNametag(player);

        // Без TAB дополнительно скрываем custom name.
        if (!TabPluginHook.isInstalled()) {
            try {
                player.setCustomNameVisible(false);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Unlike hideNametag, this path does not check online status or the active flag, so stop can
     * restore tags no matter what the config says.
     */
    public void showNametag(Player player) {
        if (player == null) {
            return;
        }

        TabPluginHook.init(plugin);
        if (TabPluginHook.isInstalled()) {
            TabPluginHook.showNametag(player);
        } else {
            updateScoreboards(player.getName(), false);
        }

        LunarClientHook.resetLunarNametag(player);
    }

    // =========================================================
    // Scoreboard Team fallback
    // =========================================================

    private void updateScoreboards(String entryName, boolean hide) {
        // The main scoreboard is updated once on the global scheduler. Each online player's own
        // scoreboard is then updated on that player's entity scheduler, so players who see a
        // custom scoreboard also get the change.
        SchedulerUtil.executeGlobal(plugin, () -> {
            Scoreboard mainBoard = Bukkit.getScoreboardManager().getMainScoreboard();
            updateScoreboard(mainBoard, entryName, hide);
        });

        for (Player p : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.executeEntity(plugin, p, () -> {
                Scoreboard board = p.getScoreboard();
                updateScoreboard(board, entryName, hide);
            });
        }
    }

    private void updateScoreboard(Scoreboard board, String entryName, boolean hide) {
        if (hide) {
            hideOnScoreboard(board, entryName);
        } else {
            removeFromScoreboard(board, entryName);
        }
    }

    private void hideOnScoreboard(Scoreboard board, String entryName) {
        if (board == null) {
            return;
        }

        try {
            // Не трогаем игрока, если он уже состоит в другой команде.
            for (Team team : board.getTeams()) {
                if (TEAM_NAME.equals(team.getName())) {
                    continue;
                }
                if (team.hasEntry(entryName)) {
                    return;
                }
            }

            Team team = board.getTeam(TEAM_NAME);
            if (team == null) {
                team = board.registerNewTeam(TEAM_NAME);
            }

            // The option is set on every call, so a team that already existed with a different
            // visibility setting is corrected.
            team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);

            if (!team.hasEntry(entryName)) {
                team.addEntry(entryName);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the entry is removed. The team stays registered on the board for later hides.
     */
    private void removeFromScoreboard(Scoreboard board, String entryName) {
        if (board == null) {
            return;
        }

        try {
            Team team = board.getTeam(TEAM_NAME);
            if (team != null && team.hasEntry(entryName)) {
                team.removeEntry(entryName);
            }
        } catch (Exception ignored) {
        }
    }

    // =========================================================
    // Lifecycle
    // =========================================================

    public void refreshAll() {
        // The decision is computed once for all players. A hide still re-checks it when it runs,
        // but a show does not.
        final boolean hide = active && plugin.getConfigManager().isHideVanillaNametag();
        for (Player p : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.executeEntity(plugin, p, () -> {
                if (hide) {
                    hideNametag(p);
                } else {
                    showNametag(p);
                }
            });
        }
    }

    public boolean shouldHideNametag() {
        return active && plugin.getConfigManager().isHideVanillaNametag();
    }

    public void start() {
        active = true;
        refreshAll();
    }

    /**
     * The early return makes repeated stop or shutdown calls schedule the restore only once.
     */
    public void stop() {
        if (!active) {
            return;
        }
        active = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            SchedulerUtil.executeEntity(plugin, p, () -> showNametag(p));
        }
    }

    public boolean isActive() {
        return active;
    }

    public void shutdown() {
        stop();
    }
}
