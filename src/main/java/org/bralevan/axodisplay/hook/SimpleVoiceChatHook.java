/*
 * Tracks who is talking in Simple Voice Chat by stamping each player's last microphone packet with
 * System.nanoTime and treating a player as speaking while that stamp is younger than the
 * configured timeout. enable registers with the voice chat service once, and active gates both
 * packet recording and queries. disable and reload clear the stamps, and disconnects drop a
 * player's stamp.
 */
package org.bralevan.axodisplay.hook;

import de.maxhenkel.voicechat.api.BukkitVoicechatService;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;
import de.maxhenkel.voicechat.api.events.PlayerDisconnectedEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bukkit.Bukkit;

/** Integración con Simple Voice Chat que detecta qué jugadores están hablando. */
public final class SimpleVoiceChatHook implements VoicechatPlugin, VoiceChatStatusProvider {

    private final AxoDisplayPlugin plugin;
    private final Map<UUID, Long> lastMicrophonePackets = new ConcurrentHashMap<>();
    private volatile boolean active;
    /**
     * Set once registerPlugin succeeds and never reset, so later reloads do not register this
     * object a second time.
     */
    private volatile boolean registered;

    public SimpleVoiceChatHook(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void enable() {
        // A second enable while active does nothing.
        if (active) return;
        if (!Bukkit.getPluginManager().isPluginEnabled("voicechat")) {
            active = false;
            lastMicrophonePackets.clear();
            plugin.getLogger().info("[AxoDisplay] Simple Voice Chat no está instalado; integración omitida.");
            return;
        }

        if (!registered) {
            BukkitVoicechatService service = Bukkit.getServicesManager()
                    .load(BukkitVoicechatService.class);
            // The service can be missing even when the plugin is enabled; active stays false and a
            // later reload tries again.
            if (service == null) {
                active = false;
                plugin.getLogger()
                        .warning("[AxoDisplay] Simple Voice Chat está instalado, pero su API aún no está disponible.");
                return;
            }
            try {
                service.registerPlugin(this);
                registered = true;
            } catch (RuntimeException | LinkageError e) {
                active = false;
                plugin.getLogger().warning(
                        "[AxoDisplay] No se pudo registrar la integración de Simple Voice Chat: "
                                + e.getClass().getSimpleName());
                return;
            }
        }

        active = true;
        plugin.getLogger().info("[AxoDisplay] Integración de Simple Voice Chat activada.");
    }

    @Override
    public void disable() {
        active = false;
        lastMicrophonePackets.clear();
    }

    @Override
    public void reload() {
        active = false;
        lastMicrophonePackets.clear();
        enable();
    }

    @Override public String getPluginId() { return "axodisplay"; }

    /**
     * Subscribes the microphone and disconnect handlers through the registration the voice chat
     * API supplies.
     */
    public void registerEvents(EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, this::onMicrophonePacket);
        registration.registerEvent(PlayerDisconnectedEvent.class, this::onPlayerDisconnected);
    }

    @Override
    public boolean isSpeaking(UUID playerUuid) {
        if (!active || playerUuid == null) return false;
        Long last = lastMicrophonePackets.get(playerUuid);
        if (last == null) return false;
        // Nanosecond times give elapsed time that wall-clock changes cannot affect. The timeout is
        // converted from milliseconds, for example 500 ms becomes 500_000_000 ns.
        long elapsed = System.nanoTime() - last;
        long timeout = plugin.getConfigManager().getSimpleVoiceChatSpeakingTimeoutMs() * 1_000_000L;
        if (elapsed <= timeout) return true;
        // Removing only if the value is still this stamp keeps a newer packet stored meanwhile.
        lastMicrophonePackets.remove(playerUuid, last);
        return false;
    }

    @Override
    public String getSpeakingIcon(UUID playerUuid) {
        return isSpeaking(playerUuid) ? plugin.getConfigManager().getSimpleVoiceChatSpeakingIcon() : "";
    }

    private void onMicrophonePacket(MicrophonePacketEvent event) {
        if (!active) return;
        VoicechatConnection connection = event.getSenderConnection();
        // Packets without a connected player are ignored.
        if (connection == null || connection.getPlayer() == null) return;
        UUID uuid = connection.getPlayer().getUuid();
        if (uuid != null) lastMicrophonePackets.put(uuid, System.nanoTime());
    }

    private void onPlayerDisconnected(PlayerDisconnectedEvent event) {
        if (event.getPlayerUuid() != null) lastMicrophonePackets.remove(event.getPlayerUuid());
    }
}
