package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
        // The icon lasts 5 s of wall time, so a slow machine still sees it at the check.
        PlatePackets.configure(directory, """
            config-version: 2
            groups:
              default:
                priority: 0
                lines:
                  java:
                    - "%player_name%"
            """, "speaking-timeout-ms: 750", "speaking-timeout-ms: 5000");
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
