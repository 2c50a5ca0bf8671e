/*
 * Two start checks against the test server. A normal start must enable the plug-in, print its
 * version banner, the success line and the activation of the Display and Netty interceptor
 * modules, and register the API service, which must be gone after stop. The API class is loaded
 * through the plug-in's own class loader, so the lookup uses the Class object the plug-in sees. A
 * start on server version 1.21.4-R0.1-SNAPSHOT must leave the plug-in disabled, with a message
 * naming both the required and the detected version.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 1: the plug-in, loaded by the stand-in server from target/classes, starts and stops. */
class StartStopTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void startsWithBannerAndModulesAndTakesItsApiServiceAwayOnStop(@TempDir Path directory) throws Exception {
        CraftServer server = CraftServer.start(directory, PLUGIN);
        Plugin plugin = server.getPlugin("AxoDisplay");
        // Declared outside the try so the checks after stop can still use it.
        Class<?> api;
        try {
            api = plugin.getClass().getClassLoader().loadClass("org.bralevan.axodisplay.api.AxoDisplayApi");
            List<String> output = server.output();
            assertTrue(plugin.isEnabled(), String.join("\n", output));
            // The banner's version comes from the plug-in's descriptor, so it tracks whatever
            // version is built.
            assertTrue(output.contains("[console] AxoDisplay v" + plugin.getDescription().getVersion()), String.join("\n", output));
            assertTrue(output.stream().anyMatch(line -> line.contains(" habilitado correctamente.")));
            assertTrue(output.stream().anyMatch(line -> line.endsWith("Módulo activado: Display")));
            assertTrue(output.stream().anyMatch(line -> line.endsWith("Módulo activado: Interceptor Netty")));
            assertNotNull(server.getServicesManager().getRegistration(api));
        } finally {
            server.stop();
        }
        assertFalse(plugin.isEnabled());
        // After stop the registration for the same class must be gone, not merely the plug-in
        // disabled.
        assertNull(server.getServicesManager().getRegistration(api));
    }

    @Test
    void refusesAnUnsupportedServerVersionAndDisablesItself(@TempDir Path directory) {
        // The third argument sets the server version the plug-in detects.
        CraftServer server = CraftServer.start(directory, PLUGIN, "1.21.4-R0.1-SNAPSHOT");
        try {
            List<String> output = server.output();
            assertFalse(server.getPlugin("AxoDisplay").isEnabled());
            assertTrue(output.stream().anyMatch(line -> line.contains(
                "AxoDisplay requiere Minecraft 26.2; versión detectada: 1.21.4-R0.1-SNAPSHOT")), String.join("\n", output));
            // The success line must be absent, so the refusal happens before the normal start
            // finishes.
            assertFalse(output.stream().anyMatch(line -> line.contains(" habilitado correctamente.")));
        } finally {
            server.stop();
        }
    }
}
