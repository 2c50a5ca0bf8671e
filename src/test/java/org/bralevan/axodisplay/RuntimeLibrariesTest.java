package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 32: the host runs RuntimeLibraryLoader and the plug-in gets HikariCP and the JDBC drivers. */
class RuntimeLibrariesTest {

    @Test
    void hikariAndTheDriversAreLoadedFromTheResolvedJarsByThePluginsLoader(@TempDir Path directory) throws Exception {
        CraftServer server = CraftServer.start(directory, Path.of("target", "classes"));
        try {
            ClassLoader plugin = server.getPlugin("AxoDisplay").getClass().getClassLoader();
            for (String name : new String[]{"com.zaxxer.hikari.HikariDataSource", "org.sqlite.JDBC", "org.mariadb.jdbc.Driver"}) {
                Class<?> type = plugin.loadClass(name);
                // Defined by the plug-in's own loader, from a jar the resolver handed over, not by the test class path.
                assertSame(plugin, type.getClassLoader(), name);
                String jar = Path.of(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getFileName().toString();
                assertTrue(server.output().contains("[AxoDisplay] Biblioteca cargada: " + jar), name + " from " + jar);
            }
        } finally {
            server.stop();
        }
    }
}
