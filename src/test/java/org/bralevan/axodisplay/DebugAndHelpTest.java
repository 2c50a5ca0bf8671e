/*
 * Drives the ad command from the console and as players and captures what it prints. run records
 * the output size before a console line and returns only the lines added after it. The first test
 * checks the debug report for a player who toggled his plate off, the metrics counters, and the
 * refusal sent to a player without permission. The second compares help lines and tab completions
 * for the console, a plain player and an operator.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.craftbukkit.command.BasicCommandMap;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 14 and 15: "ad debug" and its metrics; help and tab completion offer only what the sender may use. */
class DebugAndHelpTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void debugReportsThePlayersStateAndTheCounters(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            // Bob toggles before debug runs, so the report shows Desactivado: true.
            server.console("as Bob ad toggle");
            server.tick(5);
            List<String> debug = run(server, "ad debug Bob");
            // Index 0 is not checked. Index 1 is the player line, indexes 2 and 3 are the platform
            // and the toggle state, and index 4 is the active display with its id.
            assertEquals("[console] Jugador: Bob", debug.get(1), String.join("\n", debug));
            assertEquals(List.of("[console] Plataforma: Java Edition", "[console] Desactivado: true"), debug.subList(2, 4));
            assertTrue(debug.get(4).startsWith("[console] Display activo: Sí (ID: "), debug.get(4));
            assertTrue(debug.contains("[console] [Vanish] vanish-state=false"), String.join("\n", debug));

            List<String> metrics = run(server, "ad debug metrics");
            assertTrue(metrics.contains("[console] Jugadores: 2 Displays activos: 2 Sesiones de seguimiento: 2"), String.join("\n", metrics));
            // Two plates spawned for two viewers, then Bob's removed from both (and its sessions closed) when he toggled it off.
            assertTrue(metrics.stream().anyMatch(line -> line.startsWith("[console] Paquetes: spawn=4 ") && line.contains(" destroy=2 ")),
                String.join("\n", metrics));

            // Clearing first makes the refusal the only line Alice received.
            server.clearReceived();
            server.console("as Alice ad debug Bob");
            assertEquals(List.of("[Alice <- chat] AxoDisplay » No tienes permiso para hacer eso."), server.received("Alice"));
        } finally {
            server.stop();
        }
    }

    @Test
    void helpAndCompletionOfferOnlyWhatTheSenderMayUse(@TempDir Path directory) {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            Player bob = server.join("Bob");
            Player alice = server.join("Alice");
            server.tick(10);
            // The console list is compared in order and has every subcommand but tag. Bob, who is
            // not an operator, sees only tag, toggle, hide and show.
            assertEquals(List.of("[console] AxoDisplay » Comandos:", "[console] /ad toggle [jugador]", "[console] /ad reload",
                "[console] /ad modules", "[console] /ad background <grupo> <color>", "[console] /ad hide [jugador]",
                "[console] /ad show [jugador]", "[console] /ad debug <jugador>|metrics"), run(server, "ad"));
            server.clearReceived();
            server.console("as Bob ad help");
            assertEquals(List.of("[Bob <- chat] AxoDisplay » Comandos:", "[Bob <- chat] /ad tag list|select <tag>|clear",
                "[Bob <- chat] /ad toggle [jugador]", "[Bob <- chat] /ad hide [jugador]", "[Bob <- chat] /ad show [jugador]"),
                server.received("Bob").stream().filter(line -> line.contains("<- chat]")).toList());

            BasicCommandMap commands = server.getPluginManager().getCommandMap();
            // Completion offers aliases next to names (tags, invisible, visible) plus help, and
            // the order is compared exactly.
            assertEquals(List.of("tag", "tags", "hide", "invisible", "show", "visible", "toggle", "help"), commands.complete(bob, "ad "));
            // After "tag " the three actions come first, followed by the tag name novato.
            assertEquals(List.of("select", "clear", "list", "novato"), commands.complete(bob, "ad tag "));
            // A plain player gets no names after hide. Once Alice is an operator she gets both
            // online players in join order: Bob, then Alice.
            assertEquals(List.of(), commands.complete(bob, "ad hide "));
            server.console("op Alice");
            assertEquals(List.of("Bob", "Alice"), commands.complete(alice, "ad hide "));
            assertEquals(List.of("metrics"), commands.complete(alice, "ad debug m"));
            // Set.copyOf drops the order, so only the presence of the two groups default and admin
            // is checked.
            assertEquals(Set.of("default", "admin"), Set.copyOf(commands.complete(server.getConsoleSender(), "ad background ")));
        } finally {
            server.stop();
        }
    }

    /** Runs a console line and returns the lines it printed. */
    private static List<String> run(CraftServer server, String line) {
        // The size taken before the line marks where its output starts in the list that output
        // returns.
        int before = server.output().size();
        server.console(line);
        List<String> output = server.output();
        return output.subList(before, output.size());
    }
}
