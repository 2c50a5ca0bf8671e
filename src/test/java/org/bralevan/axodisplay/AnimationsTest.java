package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 7: {anim:name} in a line and layer animations reach the viewer as successive entity-data frames. */
class AnimationsTest {

    @Test
    void lineAndLayerAnimationsSendSuccessiveFrames(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "{anim:parpadeo}%player_name%"
                displayGroups:
                  flotante:
                    type: ITEM
                    platform: JAVA
                    material: DIAMOND
                    offset:
                      y: 0.8
                    animation: subir
                  aviso:
                    type: TEXT
                    offset:
                      y: 1.2
                    animation: reloj
                    lines:
                      java:
                        - "{layer_animation}"
            """);
        Files.writeString(data.resolve("animaciones.yml"), """
            config-version: 2
            animations:
              parpadeo:
                type: TEXT
                interval-ticks: 5
                frames: ["A ", "B ", "C "]
              subir:
                type: MOVE
                interval-ticks: 5
                duration-ticks: 20
                to: {y: 0.4}
              reloj:
                type: TEXT
                interval-ticks: 5
                condition: "health < 20"
                frames: ["uno", "dos"]
            """);
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(40);
            List<Object> packets = server.receivedPackets("Bob");
            List<Integer> mount = PlatePackets.passengers(packets, alice);
            assertEquals(List.of("A Alice", "B Alice", "C Alice", "A Alice"),
                changes(PlatePackets.values(packets, Set.of(mount.get(0)), "text")).subList(0, 4),
                String.join("\n", server.received("Bob")));

            List<Double> heights = PlatePackets.values(packets, Set.of(mount.get(2)), "translation").stream()
                .map(value -> Math.round(((Vector3f) value).y * 100) / 100.0).toList();
            assertTrue(changes(heights).size() >= 4, heights.toString());
            assertTrue(heights.stream().allMatch(y -> y >= 0.8 && y < 1.2), heights.toString());
            assertTrue(heights.get(1) > heights.get(0), heights.toString());

            // The layer's own text animation holds its first frame while its condition is false.
            assertEquals(List.of("uno"), changes(PlatePackets.values(packets, Set.of(mount.get(1)), "text")));
            server.console("health Alice 10");
            server.tick(20);
            assertEquals(List.of("uno", "dos", "uno", "dos"),
                changes(PlatePackets.values(server.receivedPackets("Bob"), Set.of(mount.get(1)), "text")).subList(0, 4));
        } finally {
            server.stop();
        }
    }

    /** The values with consecutive repeats dropped. */
    private static <T> List<T> changes(List<T> values) {
        List<T> changes = new ArrayList<>();
        for (T value : values) {
            if (changes.isEmpty() || !changes.getLast().equals(value)) changes.add(value);
        }
        return changes;
    }
}
