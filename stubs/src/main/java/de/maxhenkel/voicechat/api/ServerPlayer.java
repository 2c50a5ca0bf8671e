// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.ServerPlayer.
package de.maxhenkel.voicechat.api;

public interface ServerPlayer extends Player {}
