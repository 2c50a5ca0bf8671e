/*
 * Contract for a voice chat source: lifecycle calls, speaking state, and per-player speaking icon.
 */
package org.bralevan.axodisplay.hook;

import java.util.UUID;

public interface VoiceChatStatusProvider {

    void enable();

    void disable();

    void reload();

    boolean isSpeaking(UUID playerId);

    String getSpeakingIcon(UUID playerId);
}
