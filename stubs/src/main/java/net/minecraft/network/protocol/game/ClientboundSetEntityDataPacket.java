// Stand-in for Minecraft's ClientboundSetEntityDataPacket: entity id and packed metadata values.
package net.minecraft.network.protocol.game;

import java.util.List;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.syncher.SynchedEntityData;

/**
 * Entity id with an unmodifiable copy of its metadata values; toString lists each.
 */
public record ClientboundSetEntityDataPacket(int id, List<SynchedEntityData.DataValue<?>> packedItems) implements Packet<Object> {
    public ClientboundSetEntityDataPacket {
        packedItems = List.copyOf(packedItems);
    }

    /** "SetEntityData id=57 text=... background=#00000000 ..." */
    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("SetEntityData id=").append(id);
        for (SynchedEntityData.DataValue<?> value : packedItems) out.append(' ').append(value);
        return out.toString();
    }
}
