// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.Event: a marker here.
package de.maxhenkel.voicechat.api.events;

public interface Event {}
