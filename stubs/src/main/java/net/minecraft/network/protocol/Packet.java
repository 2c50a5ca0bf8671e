// Stand-in for Minecraft's net.minecraft.network.protocol.Packet: marker for every packet object the
// server writes into a player's Netty channel. toString() is the readable line the stand-in server logs.
package net.minecraft.network.protocol;

public interface Packet<T> {
}
