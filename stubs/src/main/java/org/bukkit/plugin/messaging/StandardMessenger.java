// Stand-in for Bukkit's org.bukkit.plugin.messaging.StandardMessenger: the channel registry the
// stand-in server uses.
package org.bukkit.plugin.messaging;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.Plugin;

public class StandardMessenger implements Messenger {
    private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {
    }

    private record Outgoing(Plugin plugin, String channel) {
    }

    private final List<Incoming> incoming = new ArrayList<>();
    private final Set<Outgoing> outgoing = new HashSet<>();

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(new Outgoing(requirePlugin(plugin), validate(channel)));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(new Outgoing(requirePlugin(plugin), validate(channel)));
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        outgoing.removeIf(registration -> registration.plugin().equals(plugin));
    }

    /**
     * Bukkit returns a PluginMessageListenerRegistration here, but this stub returns nothing.
     */
    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener cannot be null");
        Incoming registration = new Incoming(requirePlugin(plugin), validate(channel), listener);
        if (incoming.contains(registration)) throw new IllegalArgumentException("This registration already exists");
        incoming.add(registration);
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        String valid = validate(channel);
        incoming.removeIf(registration -> registration.plugin().equals(plugin) && registration.channel().equals(valid));
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin) {
        incoming.removeIf(registration -> registration.plugin().equals(plugin));
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        return outgoing.contains(new Outgoing(plugin, channel));
    }

    private static Plugin requirePlugin(Plugin plugin) {
        if (plugin == null) throw new IllegalArgumentException("Plugin cannot be null");
        return plugin;
    }

    /**
     * Bukkit also checks channel length, the namespaced form and reserved channels, but this stub
     * rejects only null or blank names.
     */
    private static String validate(String channel) {
        if (channel == null || channel.isBlank()) throw new IllegalArgumentException("Channel cannot be empty");
        return channel;
    }
}
