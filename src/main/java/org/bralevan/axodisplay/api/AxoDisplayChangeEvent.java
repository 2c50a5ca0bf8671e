package org.bralevan.axodisplay.api;

import java.util.UUID;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/** Fired when a display's public API state changes. */
public final class AxoDisplayChangeEvent extends Event {
    /** AxoDisplay change categories exposed through the public API. */
    public enum Change {
        /**
         * Detail per change: TEXT_UPDATED is "" or "override cleared", and VISIBILITY_CHANGED is
         * "true" or "false". GROUP_CHANGED is the group or "default", LAYER_* is the layer id, and
         * LAYER_VISIBILITY_CHANGED is "id:true".
         */
        CREATED, REMOVED, TEXT_UPDATED, VISIBILITY_CHANGED, GROUP_CHANGED,
        LAYER_ADDED, LAYER_REMOVED, LAYER_VISIBILITY_CHANGED
    }
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID playerId;
    private final Change change;
    private final String detail;

    public AxoDisplayChangeEvent(UUID playerId, Change change, String detail) {
        // A null detail is stored as "", so getDetail never returns null.
        this.playerId = playerId; this.change = change; this.detail = detail == null ? "" : detail;
    }

    public UUID getPlayerId() { return playerId; }
    public Change getChange() { return change; }
    public String getDetail() { return detail; }

    /** @return the Bukkit handler list required by the event. */
    @Override public HandlerList getHandlers() { return HANDLERS; }
    /**
     * Bukkit needs this static method to register listeners for the event.
     */
    public static HandlerList getHandlerList() { return HANDLERS; }
}
