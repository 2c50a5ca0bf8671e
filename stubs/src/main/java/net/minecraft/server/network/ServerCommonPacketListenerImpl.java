// Stand-in for Minecraft's ServerCommonPacketListenerImpl: declares the field "connection" that
// AxoDisplay reads by reflection, and the public send(Packet) it invokes.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public abstract class ServerCommonPacketListenerImpl {
    public final Connection connection;

    protected ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }

    /** Writes and flushes the packet into the player's channel. */
    public void send(Packet<?> packet) {
        connection.send(packet);
    }
}
