// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.BukkitVoicechatService: only the
// members AxoDisplay calls.
package de.maxhenkel.voicechat.api;

/** The service the voice chat plug-in registers in Bukkit's ServicesManager. */
public interface BukkitVoicechatService {

    void registerPlugin(VoicechatPlugin plugin);
}
