package org.bralevan.axodisplay.packet;

/**
 * Escritura mínima de paquetes al cliente.
 *
 * <p>Las implementaciones transportan el objeto opaco ya construido por
 * {@link PacketUtils}/el backend.</p>
 */
public interface PacketSender {
    /** Devuelve true si el paquete se envió. */
    boolean send(org.bukkit.entity.Player player, Object packet);
}
