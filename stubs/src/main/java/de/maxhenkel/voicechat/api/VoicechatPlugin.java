// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatPlugin: only the members
// AxoDisplay implements.
package de.maxhenkel.voicechat.api;

import de.maxhenkel.voicechat.api.events.EventRegistration;

public interface VoicechatPlugin {

    String getPluginId();

    default void initialize(VoicechatApi api) {}

    default void registerEvents(EventRegistration registration) {}
}
