package org.bralevan.axodisplay.packet;

/**
 * Implementación de {@link PacketSender} que delega en
 * {@link PacketUtils#sendPacket(org.bukkit.entity.Player, Object)}, donde se
 * usa el backend NMS cargado por reflexión.
 */
public final class NmsPacketSender implements PacketSender {
    /**
     * This returns false while no backend is loaded, because PacketUtils.sendPacket checks for a
     * null backend first.
     */
    @Override
    public boolean send(org.bukkit.entity.Player player, Object packet) {
        return PacketUtils.sendPacket(player, packet);
    }
}
