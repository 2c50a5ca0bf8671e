/*
 * Writes version-1 files with Spanish keys into the data folder: config.yml, grupos.yml, tags.yml
 * and animaciones.yml. It starts the server and checks that a plate shows the migrated animation,
 * tag and name, and that the log reports the config.yml migration. After stop it reads the files
 * back and checks the config-version of each and the renamed config keys. It also checks that the
 * backups folder holds exactly one ".v1." .bak per migrated file.
 */
package org.bralevan.axodisplay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 16: old files are migrated at start to the current versions, with a backup of each, and they drive the plates. */
class ConfigMigrationTest {

    private static final Path PLUGIN = Path.of("target", "classes");

    @Test
    void version1FilesAreMigratedBackedUpAndUsed(@TempDir Path directory) throws Exception {
        Path data = Files.createDirectories(directory.resolve("plugins").resolve("AxoDisplay"));
        // This config.yml has no config-version key and the log reports it as v1. Its three
        // Spanish keys must come back under their English names with the same values.
        Files.writeString(data.resolve("config.yml"), """
            lang: es_ES
            frecuencia-actualizacion-ticks: 5
            ocultar-al-agacharse: false
            """);
        // The group line chains the animation, the tag placeholder and the player name, so one
        // plate text depends on three of the migrated files.
        Files.writeString(data.resolve("grupos.yml"), """
            grupos:
              default:
                prioridad: 0
                lineas:
                  java:
                    - "{anim:parpadeo}%axodisplay_tag%%player_name%"
            """);
        Files.writeString(data.resolve("tags.yml"), """
            etiquetas:
              viejo:
                prioridad: 1
                java-display: "[Viejo] "
            """);
        // With a single frame the animation always prints "* ", so the expected text does not
        // depend on the tick.
        Files.writeString(data.resolve("animaciones.yml"), """
            animaciones:
              parpadeo:
                type: TEXT
                frecuencia-ticks: 200
                frames: ["* "]
            """);
        CraftServer server = CraftServer.start(directory, PLUGIN);
        try {
            server.join("Alice");
            server.join("Bob");
            server.tick(10);
            // The expected text "* [Viejo] Alice" is the animation frame, then the tag's
            // java-display, then the name.
            assertTrue(server.received("Bob").stream().anyMatch(line -> line.contains("text=\"* [Viejo] Alice\"")),
                String.join("\n", server.output()));
            assertTrue(server.output().stream().anyMatch(line -> line.contains("Migrada config.yml de v1 a v5")));
        } finally {
            server.stop();
        }
        // The files are read from disk after stop, so the assertions see what the migration wrote.
        YamlConfiguration config = YamlConfiguration.loadConfiguration(data.resolve("config.yml").toFile());
        assertEquals(5, config.getInt("config-version"));
        assertEquals(5, config.getInt("update-interval-ticks"));
        assertEquals(false, config.get("hide-when-sneaking"));
        // This key is absent from the version-1 file, so its presence with a value shows that the
        // migration also fills in newer settings.
        assertEquals(true, config.get("modules.integrations.ecosmetics"));
        for (String file : List.of("grupos.yml", "tags.yml", "animaciones.yml")) {
            assertEquals(2, YamlConfiguration.loadConfiguration(data.resolve(file).toFile()).getInt("config-version"), file);
        }
        // try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> backups = Files.list(data.resolve("backups"))) {
            List<String> names = backups.map(path -> path.getFileName().toString()).sorted().toList();
            assertEquals(4, names.size(), names.toString());
            for (String file : List.of("animaciones.yml", "config.yml", "grupos.yml", "tags.yml")) {
                assertTrue(names.stream().anyMatch(name -> name.startsWith(file + ".v1.") && name.endsWith(".bak")), names.toString());
            }
        }
    }
}
