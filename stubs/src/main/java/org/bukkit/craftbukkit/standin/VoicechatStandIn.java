// Stand-in for the Simple Voice Chat plug-in (plug-in name "voicechat"): registers a
// BukkitVoicechatService in the services manager, keeps the event handlers that registered plug-ins
// add, fires MicrophonePacketEvent for a player on the console line "speak <name>" (a packet of
// their microphone) and PlayerDisconnectedEvent when a player leaves.
package org.bukkit.craftbukkit.standin;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.ServerPlayer;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.Event;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VoicechatStandIn extends JavaPlugin implements BukkitVoicechatService, Listener {
    private final List<Handler<?>> handlers = new CopyOnWriteArrayList<>();

    private record Handler<T extends Event>(Class<T> type, Consumer<T> listener) {
        void offer(Event event) {
            if (type.isInstance(event)) listener.accept(type.cast(event));
        }
    }

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(BukkitVoicechatService.class, this, this, ServicePriority.Normal);
        getServer().getPluginManager().registerEvents(this, this);
        CraftServer.CONSOLE_LINES.put("speak", this::speak);
    }

    @Override
    public void onDisable() {
        CraftServer.CONSOLE_LINES.remove("speak");
        handlers.clear();
    }

    @Override
    public void registerPlugin(VoicechatPlugin plugin) {
        // Only registerEvents is called, straight away; Simple Voice Chat also calls the plug-in's
        // initialize with its voice-chat API, which never happens here.
        plugin.registerEvents(new EventRegistration() {
            @Override
            public <T extends Event> void registerEvent(Class<T> type, Consumer<T> listener) {
                handlers.add(new Handler<>(type, listener));
            }
        });
        getLogger().info("Plug-in de voz registrado: " + plugin.getPluginId());
    }

    /** "speak <name>": one microphone packet from that player. */
    private void speak(CraftServer server, String[] words) {
        if (words.length != 2) throw new IllegalArgumentException("Uso: speak <nombre>");
        CraftPlayer player = server.players().named(words[1]);
        UUID uuid = player.getUniqueId();
        ServerPlayer sender = () -> uuid;
        VoicechatConnection connection = () -> sender;
        fire((MicrophonePacketEvent) () -> connection);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        fire((PlayerDisconnectedEvent) () -> uuid);
    }

    private void fire(Event event) {
        for (Handler<?> handler : handlers) handler.offer(event);
    }
}
