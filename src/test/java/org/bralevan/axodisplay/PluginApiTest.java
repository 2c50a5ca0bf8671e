/*
 * Starts a server with the plug-in plus a second plug-in folder built by apiUser, gives the
 * default group plate lines that use an API value, an API condition and an API animation, then
 * drives the second plug-in through console commands and checks what Bob receives for Alice's
 * plate. The base plate's entity ids are captured once after the joins and reused to pick out text
 * updates, so later steps rely on that plate not being rebuilt. The extra layer is told apart as
 * the ids not in that set. The log lines printed by the second plug-in are checked last, in order.
 */
package org.bralevan.axodisplay;

import static org.bralevan.axodisplay.PlatePackets.configure;
import static org.bralevan.axodisplay.PlatePackets.passengers;
import static org.bralevan.axodisplay.PlatePackets.plateIds;
import static org.bralevan.axodisplay.PlatePackets.removed;
import static org.bralevan.axodisplay.PlatePackets.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 22: another plug-in (ApiUserPlugin, loaded from its own folder after AxoDisplay) takes
 * AxoDisplayApi from the services manager and changes Alice's plate as Bob sees it.
 */
class PluginApiTest {

    /**
     * The compiled main classes, listed before the folder from apiUser in the plug-in paths.
     */
    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void anotherPluginChangesThePlateThroughTheApi(@TempDir Path directory) throws Exception {
        // The three lines are an API-supplied value after the name, a VIP line shown only while
        // the API condition vip holds, and the API animation pulse. Joined by newlines, a full
        // text reads like "Alice Capitán\nVIP\nuno".
        configure(directory, """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name% %axodisplay_api_rank%"
                    - text: "VIP"
                      condition: "axodisplay_condition:vip"
                    - "{anim:pulse}"
            """);
        CraftServer server = CraftServer.start(new CraftServer.Options(directory, List.of(PLUGIN, apiUser(directory)),
            CraftServer.DEFAULT_BUKKIT_VERSION, 10, List.of()));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            // These are the ids of the displays mounted on Alice as Bob saw them, kept to filter
            // later text packets down to the base plate.
            Set<Integer> plate = plateIds(server.receivedPackets("Bob"), alice);

            server.console("api value Alice rank Capitán");
            server.console("api condition vip true");
            server.console("api anim pulse uno dos");
            // 45 ticks give the animation time to send both frames; the assertion only needs each
            // frame to appear, not in any order.
            server.tick(45);
            List<String> texts = texts(server.receivedPackets("Bob"), plate);
            assertTrue(texts.containsAll(List.of("Alice Capitán\nVIP\nuno", "Alice Capitán\nVIP\ndos")), texts.toString());

            server.console("api text Alice Hola");
            server.tick(3);
            assertEquals("Hola", texts(server.receivedPackets("Bob"), plate).getLast());

            // Cleared so that the ids found next, minus the base plate ids, are the ones spawned
            // for the layer.
            server.clearReceived();
            server.console("api layer Alice extra Extra");
            server.tick(3);
            Set<Integer> layer = new HashSet<>(plateIds(server.receivedPackets("Bob"), alice));
            layer.removeAll(plate);
            assertEquals(List.of("Extra"), texts(server.receivedPackets("Bob"), layer));

            // Hidden through the API, the layer stays hidden on the next passes.
            server.clearReceived();
            server.console("api layer-visible Alice extra false");
            // Twenty ticks let several refresh passes run; only the layer's ids may be removed,
            // and Alice's passengers must still equal the base plate ids.
            server.tick(20);
            assertEquals(layer, removed(server.receivedPackets("Bob")));
            assertEquals(List.copyOf(plate), passengers(server.receivedPackets("Bob"), alice), String.join("\n", server.received("Bob")));

            // The expected list holds only the text, layer and visibility events, with
            // TEXT_UPDATED ending in a bare space, so the value, condition and animation calls
            // must print no "Cambio" line.
            List<String> events = server.output().stream().filter(line -> line.startsWith("[AxoApiUser] Cambio ")).toList();
            assertEquals(List.of("[AxoApiUser] Cambio TEXT_UPDATED ", "[AxoApiUser] Cambio LAYER_ADDED extra",
                "[AxoApiUser] Cambio LAYER_VISIBILITY_CHANGED extra:false"), events);
        } finally {
            server.stop();
        }
    }

    /** A plug-in folder holding ApiUserPlugin's classes and its paper-plugin.yml. */
    private static Path apiUser(Path directory) throws IOException {
        // Copies every ApiUserPlugin class file, nested classes included through the glob, into a
        // package-shaped folder and writes a descriptor naming its main class, so the server loads
        // it as its own plug-in folder. Files.copy throws if a file already exists, which a fresh
        // temporary directory per test avoids.
        Path folder = directory.resolve("api-user");
        Path classes = Path.of("target", "test-classes", "org", "bralevan", "axodisplay");
        Path target = Files.createDirectories(folder.resolve(Path.of("org", "bralevan", "axodisplay")));
        try (DirectoryStream<Path> files = Files.newDirectoryStream(classes, "ApiUserPlugin*.class")) {
            for (Path file : files) Files.copy(file, target.resolve(file.getFileName().toString()));
        }
        Files.writeString(folder.resolve("paper-plugin.yml"),
            "name: AxoApiUser\nversion: \"1.0\"\nmain: org.bralevan.axodisplay.ApiUserPlugin\n");
        return folder;
    }
}
