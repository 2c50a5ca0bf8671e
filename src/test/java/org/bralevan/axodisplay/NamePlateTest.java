package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.EntityType;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 3: the name plate each player's client receives, and its live text. */
class NamePlateTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void eachPlayerReceivesTheOthersPlateRidingThem(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            Player bob = server.join("Bob");
            server.tick(10);

            List<String> toBob = plateTexts(server.receivedPackets("Bob"), plateIds(server.receivedPackets("Bob"), alice));
            List<String> toAlice = plateTexts(server.receivedPackets("Alice"), plateIds(server.receivedPackets("Alice"), bob));
            assertFalse(toBob.isEmpty(), String.join("\n", server.received("Bob")));
            assertFalse(toAlice.isEmpty(), String.join("\n", server.received("Alice")));
            assertTrue(toBob.getFirst().endsWith("Alice") && !toBob.getFirst().contains("%"), toBob.getFirst());
            assertTrue(toAlice.getFirst().endsWith("Bob") && !toAlice.getFirst().contains("%"), toAlice.getFirst());
        } finally {
            server.stop();
        }
    }

    @Test
    void aChangedValueSendsNewTextAndNothingIsSentWhileNothingChanges(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "<white>%player_name%</white> <red>❤ %player_health%</red>"
            """);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            Set<Integer> plate = plateIds(server.receivedPackets("Bob"), alice);
            assertEquals(List.of("Alice ❤ 20"), plateTexts(server.receivedPackets("Bob"), plate),
                String.join("\n", server.received("Bob")));

            server.clearReceived();
            server.tick(60);
            assertEquals(List.of(), plateTexts(server.receivedPackets("Bob"), plate));

            server.console("health Alice 15");
            server.tick(20);
            assertEquals(List.of("Alice ❤ 15"), plateTexts(server.receivedPackets("Bob"), plate));
        } finally {
            server.stop();
        }
    }

    /** Ids of the text displays spawned for the viewer and mounted on the target. */
    private static Set<Integer> plateIds(List<Object> packets, Player target) {
        Set<Integer> spawned = packets.stream()
            .filter(packet -> packet instanceof ClientboundAddEntityPacket add && add.getType() == EntityType.TEXT_DISPLAY)
            .map(packet -> ((ClientboundAddEntityPacket) packet).getId())
            .collect(Collectors.toSet());
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetPassengersPacket mount && mount.getVehicle() == target.getEntityId())
            .flatMapToInt(packet -> IntStream.of(((ClientboundSetPassengersPacket) packet).getPassengers()))
            .filter(spawned::contains)
            .boxed()
            .collect(Collectors.toSet());
    }

    /** The text of every entity-data packet for those displays, as plain text, in order. */
    private static List<String> plateTexts(List<Object> packets, Set<Integer> displays) {
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetEntityDataPacket data && displays.contains(data.id()))
            .flatMap(packet -> ((ClientboundSetEntityDataPacket) packet).packedItems().stream())
            .filter(value -> value.value() instanceof Component)
            .map(value -> PlainTextComponentSerializer.plainText().serialize((Component) value.value()))
            .toList();
    }
}
