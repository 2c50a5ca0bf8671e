/*
 * Follows Alice's plate as Bob sees it through self toggles, an admin hide refused for lack of
 * permission, a withdrawn player permission, and admin hide and show after Bob is made operator.
 * Each step goes through run, which returns only chat lines and entity spawn or removal lines, so
 * the assertions can compare exact lists. The plate id is taken once from the first mount packet,
 * and the same id must come back each time the plate is shown again.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 9: toggle, hide and show, for oneself and for others, and the refusals without permission. */
class ToggleHideShowTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void selfAndAdminCommandsTakeThePlateAwayAndBringItBackOnlyWithPermission(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player alice = server.join("Alice");
            server.join("Bob");
            server.tick(10);
            int plate = plateOf(server.receivedPackets("Bob"), alice);

            List<String> bob = run(server, "as Alice ad toggle", "Bob");
            // Toggling off removes only that id for Bob, and Alice is told her display is off.
            assertEquals(List.of("[Bob <- packet] RemoveEntities [" + plate + "]"), bob);
            assertTrue(server.received("Alice").contains("[Alice <- chat] AxoDisplay » Tu display está desactivado."));
            bob = run(server, "as Alice ad toggle", "Bob");
            // The second toggle respawns the plate under the same id as a text display.
            assertTrue(bob.getFirst().startsWith("[Bob <- packet] AddEntity id=" + plate + " type=text_display"), String.join("\n", bob));

            // Without the admin nodes Bob may not touch Alice's plate; without the player node not even his own.
            assertEquals(List.of("[Bob <- chat] AxoDisplay » No tienes permiso para hacer eso."), run(server, "as Bob ad hide Alice", "Bob"));
            // Alice's toggles worked without any grant; withdrawing the node here makes even Bob's
            // own toggle fail.
            server.console("perm Bob axodisplay.player.toggle false");
            assertEquals(List.of("[Bob <- chat] AxoDisplay » No tienes permiso para hacer eso."), run(server, "as Bob ad toggle", "Bob"));

            server.console("op Bob");
            // As operator Bob passes the admin check; the reply and the removal may arrive in
            // either order, hence the sets.
            assertEquals(Set.of("[Bob <- chat] AxoDisplay » Display de Alice oculto.", "[Bob <- packet] RemoveEntities [" + plate + "]"),
                Set.copyOf(run(server, "as Bob ad hide Alice", "Bob")));
            // The admin hide is its own flag: Alice showing herself does not undo it.
            List<String> toAlice = run(server, "as Alice ad show", "Alice");
            assertEquals(List.of("[Alice <- chat] AxoDisplay » Tu display ya era visible."), toAlice);
            // No spawn reached Bob, so the admin hide still holds.
            assertTrue(server.received("Bob").stream().noneMatch(line -> line.contains("AddEntity")));
            bob = run(server, "as Bob ad show Alice", "Bob");
            assertTrue(bob.contains("[Bob <- chat] AxoDisplay » Display de Alice visible."), String.join("\n", bob));
            assertTrue(bob.stream().anyMatch(line -> line.startsWith("[Bob <- packet] AddEntity id=" + plate + " type=text_display")),
                String.join("\n", bob));

            // Alice's own hide removes the plate again after the admin show, with its own message
            // to her.
            assertEquals(List.of("[Bob <- packet] RemoveEntities [" + plate + "]"), run(server, "as Alice ad hide", "Bob"));
            assertTrue(server.received("Alice").contains("[Alice <- chat] AxoDisplay » Tu display está oculto."));
        } finally {
            server.stop();
        }
    }

    /** Runs one console line, lets a few ticks pass, and returns the chat and the plate's spawn and removal the player received. */
    private static List<String> run(CraftServer server, String line, String player) {
        // Clearing first keeps lines from earlier steps out of the result.
        server.clearReceived();
        server.console(line);
        server.tick(5);
        return server.received(player).stream()
            .filter(received -> received.contains("<- chat]") || received.contains("RemoveEntities") || received.contains("AddEntity"))
            .toList();
    }

    private static int plateOf(List<Object> packets, Player target) {
        // Takes the first passenger of the first mount packet whose vehicle is the target, and
        // throws NoSuchElementException when no such packet was sent.
        return packets.stream()
            .filter(packet -> packet instanceof ClientboundSetPassengersPacket mount && mount.getVehicle() == target.getEntityId())
            .mapToInt(packet -> ((ClientboundSetPassengersPacket) packet).getPassengers()[0])
            .findFirst().orElseThrow();
    }
}
