// Stand-in for Minecraft's ClientboundSetPassengersPacket: vehicle id and passenger ids, read through
// STREAM_CODEC (VarInt vehicle, VarInt array of passengers).
package net.minecraft.network.protocol.game;

import java.util.Arrays;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;

public class ClientboundSetPassengersPacket implements Packet<Object> {
    public static final StreamCodec<FriendlyByteBuf, ClientboundSetPassengersPacket> STREAM_CODEC =
            StreamCodec.of(ClientboundSetPassengersPacket::write, ClientboundSetPassengersPacket::new);

    private final int vehicle;
    private final int[] passengers;

    /** Stand-in only: how the stand-in server builds the vanilla packet for a player vehicle. */
    public ClientboundSetPassengersPacket(int vehicle, int[] passengers) {
        this.vehicle = vehicle;
        this.passengers = passengers.clone();
    }

    private ClientboundSetPassengersPacket(FriendlyByteBuf buffer) {
        this.vehicle = buffer.readVarInt();
        this.passengers = buffer.readVarIntArray();
    }

    private static void write(FriendlyByteBuf buffer, ClientboundSetPassengersPacket packet) {
        buffer.writeVarInt(packet.vehicle);
        buffer.writeVarIntArray(packet.passengers);
    }

    public int getVehicle() { return vehicle; }

    public int[] getPassengers() { return passengers; }

    @Override
    public String toString() { return "SetPassengers vehicle=" + vehicle + " passengers=" + Arrays.toString(passengers); }
}
