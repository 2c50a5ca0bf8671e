// Stand-in for Bukkit's org.bukkit.event.player.PlayerRegisterChannelEvent: a client announced a plug-in channel.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Extends PlayerEvent directly, unlike Bukkit, where it extends PlayerChannelEvent.
 */
public class PlayerRegisterChannelEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    private final String channel;

    public PlayerRegisterChannelEvent(Player player, String channel) {
        super(player);
        this.channel = channel;
    }

    public final String getChannel() {
        return channel;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
