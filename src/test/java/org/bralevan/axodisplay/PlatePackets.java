package org.bralevan.axodisplay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.EntityType;

import org.bukkit.entity.Player;

/** Reads what a viewer's client was sent for the displays riding a target, and writes test configs. */
final class PlatePackets {

    private PlatePackets() {
    }

    /** Writes the shipped config.yml with show-self off and the given replacements, and grupos.yml. */
    static void configure(Path directory, String grupos, String... replacements) throws IOException {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        String config = Files.readString(Path.of("target", "classes", "config.yml")).replace("show-self: true", "show-self: false");
        for (int i = 0; i + 1 < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Files.writeString(data.resolve("config.yml"), config);
        Files.writeString(data.resolve("grupos.yml"), grupos);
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

    /** Ids of the text displays spawned in these packets and in the target's last mount. */
    static Set<Integer> plateIds(List<Object> packets, Player target) {
        Map<Integer, EntityType<?>> mounted = mounted(packets, target);
        return passengers(packets, target).stream()
            .filter(id -> mounted.get(id) == EntityType.TEXT_DISPLAY)
            .collect(Collectors.toSet());
    }

    /** The passengers of the target in the last SetPassengers for it, or none. */
    static List<Integer> passengers(List<Object> packets, Player target) {
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetPassengersPacket mount && mount.getVehicle() == target.getEntityId())
            .map(packet -> IntStream.of(((ClientboundSetPassengersPacket) packet).getPassengers()).boxed().toList())
            .reduce((first, second) -> second).orElse(List.of());
    }

    /** Every id in the RemoveEntities packets. */
    static Set<Integer> removed(List<Object> packets) {
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundRemoveEntitiesPacket)
            .flatMap(packet -> ((ClientboundRemoveEntitiesPacket) packet).getEntityIds().stream())
            .collect(Collectors.toSet());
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

    /** The text sent for those displays, as plain text, in order. */
    static List<String> texts(List<Object> packets, Set<Integer> displays) {
        return values(packets, displays, "text").stream().map(String.class::cast).toList();
    }

    /** The last value of the field sent for the displays mounted on the target, or null. */
    static Object last(List<Object> packets, Player target, String field) {
        List<Object> values = values(packets, mounted(packets, target).keySet(), field);
        return values.isEmpty() ? null : values.getLast();
    }
}
