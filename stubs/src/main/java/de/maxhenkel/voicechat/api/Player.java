// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.Player.
package de.maxhenkel.voicechat.api;

public interface Player extends Entity {}
