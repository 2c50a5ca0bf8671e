/*
 * Checks the "ad modules" report before and after the display module is switched off in config.yml
 * and the plugin reloaded. The modules helper keeps only the console lines printed by one "ad
 * modules" call. After the reload, Display must read inactive by config and Tags inactive by
 * dependency. Bob's client must lose two entities, and his "ad toggle" must be refused with a chat
 * message.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 12: "ad modules" lists each module's state; a module switched off in config.yml stops at "ad reload". */
class ModulesTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void theDisplayModuleSwitchedOffAndReloadedIsListedInactiveAndItsPlatesGo(@TempDir Path directory) throws Exception {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            assertTrue(modules(server).containsAll(List.of("[console] - Display: ACTIVO", "[console] - Tags: ACTIVO")));

            Path config = directory.resolve("plugins").resolve("AxoDisplay").resolve("config.yml");
            // Edits the config.yml written on the first start. The replace needs the exact
            // two-space "  display: true" text; without it the file stays unchanged and the
            // INACTIVO check fails.
            Files.writeString(config, Files.readString(config).replace("  display: true", "  display: false"));
            // Cleared so the RemoveEntities count below covers only what the reload sent.
            server.clearReceived();
            server.console("ad reload");
            server.tick(20);
            List<String> states = modules(server);
            assertTrue(states.contains("[console] - Display: INACTIVO (config)"), String.join("\n", states));
            // Tags depend on the display module, so they stop with it.
            assertTrue(states.contains("[console] - Tags: INACTIVO (dependencia/error)"), String.join("\n", states));
            // Both plates leave Bob's client, and the display commands are refused.
            List<String> toBob = server.received("Bob");
            // Exactly two RemoveEntities lines reached Bob after the reload.
            assertEquals(2, toBob.stream().filter(line -> line.startsWith("[Bob <- packet] RemoveEntities")).count(), String.join("\n", toBob));
            server.clearReceived();
            server.console("as Bob ad toggle");
            server.tick(20);
            assertEquals(List.of("[Bob <- chat] AxoDisplay » El módulo Display está desactivado."), server.received("Bob"));
        } finally {
            server.stop();
        }
    }

    private static List<String> modules(CraftServer server) {
        // output() keeps growing, so the size taken before the command marks where this call's
        // lines begin.
        int before = server.output().size();
        server.console("ad modules");
        List<String> output = server.output();
        return output.subList(before, output.size());
    }
}
