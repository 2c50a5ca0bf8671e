// Stand-in for Typewriter's com.typewritermc.engine.paper.events.AsyncCinematicEndEvent: fired off
// the main thread when a player's cinematic ends; only the members AxoDisplay calls.
package com.typewritermc.engine.paper.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncCinematicEndEvent extends Event {
    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final String pageId;

    public AsyncCinematicEndEvent(Player player, String pageId) {
        super(true);
        this.player = player;
        this.pageId = pageId;
    }

    public Player getPlayer() {
        return player;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
