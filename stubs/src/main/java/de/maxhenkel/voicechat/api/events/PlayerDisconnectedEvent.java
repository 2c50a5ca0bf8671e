// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent: only
// the members AxoDisplay calls.
package de.maxhenkel.voicechat.api.events;

import java.util.UUID;

/** Fired when a player leaves voice chat. */
public interface PlayerDisconnectedEvent extends Event {

    UUID getPlayerUuid();
}
