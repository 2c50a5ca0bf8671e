// Stand-in for Minecraft's net.minecraft.network.Connection: holds the player's Netty channel in the
// field "channel" (read by AxoDisplay through reflection) and writes packets into it.
package net.minecraft.network;

import io.netty.channel.Channel;

import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }

    public Channel channel() { return channel; }

    /** One write at a time: the stand-in's embedded channel has no event loop thread of its own. */
    public void send(Packet<?> packet) {
        synchronized (channel) {
            channel.writeAndFlush(packet);
        }
    }
}
