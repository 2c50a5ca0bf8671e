// Stand-in for Minecraft's ClientboundRemoveEntitiesPacket: the ids to remove, with both the older
// getEntityIds() and the newer entityIds() accessor.
package net.minecraft.network.protocol.game;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntList;

import net.minecraft.network.protocol.Packet;

public class ClientboundRemoveEntitiesPacket implements Packet<Object> {
    private final IntList entityIds;

    public ClientboundRemoveEntitiesPacket(int... entityIds) {
        this.entityIds = new IntArrayList(entityIds);
    }

    public IntList getEntityIds() { return entityIds; }

    public IntList entityIds() { return entityIds; }

    @Override
    public String toString() { return "RemoveEntities " + entityIds; }
}
