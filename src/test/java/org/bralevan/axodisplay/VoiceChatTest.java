package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 27: Simple Voice Chat's speaking icon, through the voicechat stand-in. The icon's timeout is
 * measured by the hook in wall-clock time (System.nanoTime), so its going away is not tested here.
 */
class VoiceChatTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void aMicrophonePacketPutsTheSpeakingIconOnThePlate(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        Files.writeString(data.resolve("grupos.yml"), """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
            """);
        CraftServer server = CraftServer.start(CraftServer.Options.of(directory, PLUGIN).withStandIn(CraftServer.standIn("voicechat")));
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(20);
            assertEquals("Alice", PlatePackets.last(server.receivedPackets("Bob"), alice, "text"));

            server.console("speak Alice");
            server.tick(10);
            assertEquals("Alice 🔊", PlatePackets.last(server.receivedPackets("Bob"), alice, "text"),
                String.join("\n", server.received("Bob")));
        } finally {
            server.stop();
        }
    }
}
