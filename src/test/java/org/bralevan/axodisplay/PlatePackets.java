package org.bralevan.axodisplay;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.EntityType;

import org.bukkit.entity.Player;

/** Reads what a viewer's client was sent for the displays riding a target. */
final class PlatePackets {

    private PlatePackets() {
    }

    /** The displays the viewer was sent that are mounted on the target: entity id to type, by id. */
    static Map<Integer, EntityType<?>> mounted(List<Object> packets, Player target) {
        Map<Integer, EntityType<?>> spawned = packets.stream()
            .filter(packet -> packet instanceof ClientboundAddEntityPacket)
            .map(packet -> (ClientboundAddEntityPacket) packet)
            .collect(Collectors.toMap(ClientboundAddEntityPacket::getId, ClientboundAddEntityPacket::getType, (a, b) -> b));
        Map<Integer, EntityType<?>> mounted = new TreeMap<>();
        for (Object packet : packets) {
            if (packet instanceof ClientboundSetPassengersPacket mount && mount.getVehicle() == target.getEntityId()) {
                for (int id : mount.getPassengers()) if (spawned.containsKey(id)) mounted.put(id, spawned.get(id));
            }
        }
        return mounted;
    }

    /** Each value of one entity-data field ("text", "translation", ...) sent for those displays, in order; text as plain text. */
    static List<Object> values(List<Object> packets, Set<Integer> displays, String field) {
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetEntityDataPacket data && displays.contains(data.id()))
            .flatMap(packet -> ((ClientboundSetEntityDataPacket) packet).packedItems().stream())
            .filter(value -> value.name().equals(field))
            .map(value -> value.value() instanceof Component text
                ? PlainTextComponentSerializer.plainText().serialize(text) : value.value())
            .toList();
    }

    /** The last value of the field sent for the displays mounted on the target, or null. */
    static Object last(List<Object> packets, Player target, String field) {
        List<Object> values = values(packets, mounted(packets, target).keySet(), field);
        return values.isEmpty() ? null : values.getLast();
    }
}
