// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.VoicechatApi: AxoDisplay calls none
// of its members.
package de.maxhenkel.voicechat.api;

public interface VoicechatApi {}
