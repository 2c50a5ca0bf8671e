// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.MicrophonePacketEvent: only the
// members AxoDisplay calls.
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

/** Fired when a player's microphone sends audio. */
public interface MicrophonePacketEvent extends Event {

    VoicechatConnection getSenderConnection();
}
