// Stand-in for Bukkit's org.bukkit.entity.Player: only the members AxoDisplay and its hooks call. Like
// Paper's, it is an Adventure Audience (MiniMessage reads it as the Pointered). Implemented by CraftPlayer.
package org.bukkit.entity;

import java.util.Set;

import net.kyori.adventure.audience.Audience;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.Attribute;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public interface Player extends Entity, CommandSender, OfflinePlayer, Audience {
    @Override
    String getName();

    @Deprecated
    String getDisplayName();

    double getHealth();

    AttributeInstance getAttribute(Attribute attribute);

    int getPing();

    GameMode getGameMode();

    boolean isSneaking();

    boolean isSprinting();

    boolean isFlying();

    boolean isInvisible();

    boolean hasPotionEffect(PotionEffectType type);

    Location getEyeLocation();

    int getStatistic(Statistic statistic);

    PlayerInventory getInventory();

    Scoreboard getScoreboard();

    Set<String> getListeningPluginChannels();

    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
