package org.bralevan.axodisplay;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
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

/** Reads the name plates out of the packets a simulated client received (jobs 18 to 22). */
final class ReceivedPlates {

    private ReceivedPlates() {
    }

    /** Writes the shipped config.yml with show-self off and the given replacements, and grupos.yml. */
    static void configure(Path directory, String grupos, String... replacements) throws IOException {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        String config = Files.readString(Path.of("target", "classes", "config.yml")).replace("show-self: true", "show-self: false");
        for (int i = 0; i + 1 < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Files.writeString(data.resolve("config.yml"), config);
        Files.writeString(data.resolve("grupos.yml"), grupos);
    }

    /** Ids of the text displays spawned in these packets and mounted on the target. */
    static Set<Integer> plateIds(List<Object> packets, Player target) {
        Set<Integer> spawned = packets.stream()
            .filter(packet -> packet instanceof ClientboundAddEntityPacket add && add.getType() == EntityType.TEXT_DISPLAY)
            .map(packet -> ((ClientboundAddEntityPacket) packet).getId())
            .collect(Collectors.toSet());
        return mounted(packets, target).stream().filter(spawned::contains).collect(Collectors.toSet());
    }

    /** The passengers of the target in the last SetPassengers for it, or none. */
    static List<Integer> mounted(List<Object> packets, Player target) {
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

    /** The text of every entity-data packet for those displays, as plain text, in order. */
    static List<String> texts(List<Object> packets, Set<Integer> displays) {
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetEntityDataPacket data && displays.contains(data.id()))
            .flatMap(packet -> ((ClientboundSetEntityDataPacket) packet).packedItems().stream())
            .filter(value -> value.value() instanceof Component)
            .map(value -> PlainTextComponentSerializer.plainText().serialize((Component) value.value()))
            .toList();
    }
}
