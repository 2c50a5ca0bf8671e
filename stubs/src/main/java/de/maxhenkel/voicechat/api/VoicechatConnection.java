// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatConnection: only the members
// AxoDisplay calls.
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {

    ServerPlayer getPlayer();
}
