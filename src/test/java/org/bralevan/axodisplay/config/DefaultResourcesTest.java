/*
 * Copies the bundled default files from the classpath into a temporary plug-in folder: the main
 * config, groups, tags, animations and both language files. It loads them as a
 * ConfigurationCandidate through the migration service. It then checks that the main config
 * reports version 5 and that no backups folder is created.
 */
package org.bralevan.axodisplay.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefaultResourcesTest {

    @Test
    void shippedFilesLoadWithoutMigrationOrError(@TempDir Path folder) throws IOException {
        for (String name : new String[] {"config.yml", "grupos.yml", "tags.yml", "animaciones.yml",
                "lang/es_ES.yml", "lang/en_US.yml"}) {
            try (InputStream in = getClass().getResourceAsStream("/" + name)) {
                Files.createDirectories(folder.resolve(name).getParent());
                // A missing resource gives a null stream, and Files.copy then throws, so a file
                // absent from the build fails the test here.
                Files.copy(in, folder.resolve(name));
            }
        }
        ConfigurationCandidate candidate = ConfigurationCandidate.load(folder,
                new ConfigMigrationService(folder, Logger.getLogger("test")), Set.of());
        assertEquals(5, candidate.config().getInt("config-version"));
        // Files at the current versions need no migration, so no backup is written.
        assertFalse(Files.exists(folder.resolve("backups")));
    }
}
