// Stand-in for Minecraft's ServerGamePacketListenerImpl: the play-state listener a ServerPlayer holds in
// its field "connection"; its own "connection" field is inherited, as in the real class.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    /** Also installs itself as player.connection. */
    public ServerGamePacketListenerImpl(Connection connection, ServerPlayer player) {
        super(connection);
        this.player = player;
        player.connection = this;
    }
}
