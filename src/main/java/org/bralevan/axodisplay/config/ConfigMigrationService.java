/*
 * Upgrades each known YAML settings file in the data folder to its schema's current version, one
 * numbered step at a time. migrateAll walks the fixed schema list and counts files rewritten and
 * files whose migration threw. migrateFile loads and validates config-version, then runs
 * migrateStep once per version from the stored one up to the current one. It backs up the
 * unchanged file and swaps the result in through a temporary sibling. Steps copy values from old
 * key names to new ones, or fill in defaults, only where the target is absent; the old keys are
 * left in place.
 */
package org.bralevan.axodisplay.config;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bralevan.axodisplay.module.PluginModule;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/** Migra las configuraciones conocidas a la versión actual de su esquema, con copia de seguridad. */
public final class ConfigMigrationService {
  /**
   * Millisecond precision keeps backup names of one file apart in most cases; createBackup appends
   * a counter when a name is already taken.
   */
  private static final DateTimeFormatter BACKUP_TIME =
      DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS");

  /**
   * List order is processing order. The number is the version each file is brought up to; a file
   * without config-version is treated as version 1.
   */
  private static final List<Schema> SCHEMAS = List.of(
      new Schema("config.yml", 5),
      new Schema("grupos.yml", 2),
      new Schema("tags.yml", 2),
      new Schema("animaciones.yml", 2));

  private final Path dataFolder;
  private final Logger logger;

  public ConfigMigrationService(Path dataFolder, Logger logger) {
    this.dataFolder = dataFolder;
    // A null logger falls back to a logger named after this class.
    this.logger = logger == null ? Logger.getLogger(ConfigMigrationService.class.getName()) : logger;
  }

  /**
   * One file's failure is logged and counted without stopping the others. Absent files, files
   * already current and files from a newer version add to neither count.
   */
  public Report migrateAll() {
    int migrated = 0;
    int failed = 0;
    for (Schema schema : SCHEMAS) {
      Path file = dataFolder.resolve(schema.file());
      // False both for missing paths and for directories, so those are skipped silently.
      if (!Files.isRegularFile(file)) continue;
      try {
        if (migrateFile(file, schema)) migrated++;
      } catch (Exception failure) {
        failed++;
        logger.log(Level.SEVERE,
            "No se pudo migrar " + schema.file() + "; se conserva el archivo original.",
            failure);
      }
    }
    return new Report(migrated, failed);
  }

  /**
   * Returns true only when the file was actually rewritten.
   */
  private boolean migrateFile(Path file, Schema schema)
      throws IOException, InvalidConfigurationException {
    YamlConfiguration config = new YamlConfiguration();
    config.load(file.toFile());

    Object configuredVersion = config.get("config-version");
    if (configuredVersion != null) {
      // Accepts whole numbers stored as any Number type. For example, 2.0 passes, 2.5 fails the
      // rint check, 0 fails the lower bound, and a quoted "3" fails because it is loaded as a
      // String.
      boolean valid = configuredVersion instanceof Number number
          && Double.isFinite(number.doubleValue())
          && number.doubleValue() >= 1
          && number.doubleValue() <= Integer.MAX_VALUE
          && number.doubleValue() == Math.rint(number.doubleValue());
      if (!valid) {
        throw new InvalidConfigurationException(
            file.getFileName() + " [config-version]: se requiere un entero positivo");
      }
    }
    // Once validated, a present value is read as its int, so 5.0 becomes 5; an absent key yields
    // 1.
    int version = config.getInt("config-version", 1);
    if (version > schema.currentVersion()) {
      logger.warning("La configuración " + schema.file()
          + " usa la versión futura " + version
          + "; no se modificará (versión compatible máxima: "
          + schema.currentVersion() + ").");
      return false;
    }
    // An up-to-date file gets no backup and no write.
    if (version == schema.currentVersion()) return false;

    int sourceVersion = version;
    int changes = 0;
    // For config.yml at version 2, steps 2, 3 and 4 run and the in-memory version ends at 5. It is
    // updated on every pass so the saved file always carries the last step applied.
    while (version < schema.currentVersion()) {
      changes += migrateStep(config, schema.file(), version);
      version++;
      config.set("config-version", version);
    }

    // The backup copies the on-disk file, which still holds the source version. If this throws,
    // nothing has been written yet.
    Path backup = createBackup(file, sourceVersion);
    // Keeping the temporary file beside the target keeps the move within one directory, so the
    // atomic move can apply.
    Path temporary = file.resolveSibling(file.getFileName() + ".migrating.tmp");
    try {
      config.save(temporary.toFile());
      replaceFile(temporary, file);
    } finally {
      // Removes the leftover file when saving or moving failed. After a successful move the path
      // no longer exists and this does nothing.
      Files.deleteIfExists(temporary);
    }

    logger.info("Migrada " + schema.file()
        + " de v" + sourceVersion + " a v" + schema.currentVersion()
        + " (" + changes + " ajustes). Copia: " + backup.getFileName());
    return true;
  }

  /**
   * Names look like tags.yml.v1.<timestamp>.bak, then tags.yml.v1.<timestamp>-1.bak and so on
   * while a name is taken. Files.copy without REPLACE_EXISTING refuses to overwrite.
   */
  private Path createBackup(Path file, int version) throws IOException {
    Path directory = dataFolder.resolve("backups");
    Files.createDirectories(directory);
    String base = file.getFileName() + ".v" + version + "."
        + LocalDateTime.now().format(BACKUP_TIME);
    Path backup = directory.resolve(base + ".bak");
    int suffix = 1;
    while (Files.exists(backup)) backup = directory.resolve(base + "-" + suffix++ + ".bak");
    Files.copy(file, backup);
    return backup;
  }

  /**
   * Falls back to a plain replacing move when the file system cannot move atomically.
   */
  private static void replaceFile(Path temporary, Path destination) throws IOException {
    try {
      Files.move(temporary, destination,
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (AtomicMoveNotSupportedException unsupported) {
      Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Chooses work by file name and source version. Pairs with no step return 0, so the caller still
   * advances the version. For config.yml, step 2 adds each module's enabled flag with its default,
   * and step 4 adds ecosmetics defaults.
   */
  private int migrateStep(YamlConfiguration config, String file, int fromVersion) {
    if (file.equals("config.yml")) {
      if (fromVersion == 1) {
        int changed = 0;
        changed += copyMissing(config, "montaje-nativo-pasajero", "native-passenger-mount");
        changed += copyMissing(config, "adelanto-movimiento-ticks", "movement-lead-ticks");
        changed += setMissing(config, "native-passenger-mount", true);
        changed += setMissing(config, "movement-lead-ticks", 0.0D);
        return changed;
      }
      if (fromVersion == 2) {
        int changed = 0;
        for (PluginModule module : PluginModule.values()) {
          changed += setMissing(config, module.configPath(), module.enabledByDefault());
        }
        return changed;
      }
      if (fromVersion == 3) {
        int changed = 0;
        changed += copyMissing(config, "frecuencia-actualizacion-ticks", "update-interval-ticks");
        changed += copyMissing(config, "ocultar-al-agacharse", "hide-when-sneaking");
        changed += copyMissing(config, "ocultar-en-vanish", "hide-in-vanish");
        changed += copyMissing(config, "ocultar-nametag-vanilla", "hide-vanilla-nametag");
        changed += copyMissing(config, "ocultar-en-espectador", "hide-in-spectator");
        changed += copyMissing(config, "ocultar-en-creativo", "hide-in-creative");
        changed += copyMissing(config, "reemplazos-placeholders", "placeholder-replacements");
        changed += copyMissing(config, "mundos-desactivados", "disabled-worlds");
        changed += copyMissing(config, "configuracion-java", "java-settings");
        changed += copyMissing(config, "configuracion-bedrock", "bedrock-settings");
        changed += copyMissing(config, "optimizaciones.cachear-texto-sin-cambios",
            "optimizations.cache-unchanged-text");
        changed += copyMissing(config, "optimizaciones.distancia-culling-bloques",
            "optimizations.culling-distance-blocks");
        return changed;
      }
    }
    if (file.equals("config.yml") && fromVersion == 4) {
      int changed = setMissing(config, PluginModule.ECOSMETICS.configPath(), true);
      changed += setMissing(config, "ecosmetics.type-offsets.hat", 0.35D);
      changed += setMissing(config, "ecosmetics.type-offsets.bag", 0.0D);
      changed += setMissing(config, "ecosmetics.type-offsets.balloon", 0.5D);
      // Any existing value at this path is kept, even a non-section one; only a missing path gets
      // an empty section.
      if (!config.contains("ecosmetics.cosmetic-offsets")) {
        config.createSection("ecosmetics.cosmetic-offsets");
        changed++;
      }
      return changed;
    }
    if (file.equals("grupos.yml") && fromVersion == 1) return migrateGroups(config);
    if (file.equals("tags.yml") && fromVersion == 1) return migrateTags(config);
    if (file.equals("animaciones.yml") && fromVersion == 1) return migrateAnimations(config);
    return 0;
  }

  private int migrateGroups(YamlConfiguration config) {
    // The whole grupos tree is copied first, old inner key names included. The loop below then
    // copies each renamed field inside groups.
    int changed = copyMissing(config, "grupos", "groups");
    ConfigurationSection groups = config.getConfigurationSection("groups");
    if (groups == null) return changed;
    for (String groupName : groups.getKeys(false)) {
      String root = "groups." + groupName + ".";
      changed += copyMissing(config, root + "prioridad", root + "priority");
      changed += copyMissing(config, root + "permiso", root + "permission");
      changed += copyMissing(config, root + "color-fondo", root + "background-color");
      changed += copyMissing(config, root + "condicion", root + "condition");
      changed += copyMissing(config, root + "lineas", root + "lines");
      // Reaches only what the copy of lineas to lines did not already bring over.
      changed += copyMissing(config, root + "lineas.java", root + "lines.java");
      changed += copyMissing(config, root + "lineas.bedrock", root + "lines.bedrock");
      changed += copyMissing(config, root + "display-groups", root + "displayGroups");
    }
    return changed;
  }

  private int migrateTags(YamlConfiguration config) {
    // Same two-phase pattern as migrateGroups: copy the root, then rename fields per tag.
    int changed = copyMissing(config, "etiquetas", "tags");
    ConfigurationSection tags = config.getConfigurationSection("tags");
    if (tags == null) return changed;
    for (String tag : tags.getKeys(false)) {
      String root = "tags." + tag + ".";
      changed += copyMissing(config, root + "prioridad", root + "priority");
      changed += copyMissing(config, root + "permiso", root + "permission");
      changed += copyMissing(config, root + "java-display", root + "java");
      changed += copyMissing(config, root + "bedrock-display", root + "bedrock");
    }
    return changed;
  }

  private int migrateAnimations(YamlConfiguration config) {
    // Same two-phase pattern for animations.
    int changed = copyMissing(config, "animaciones", "animations");
    ConfigurationSection animations = config.getConfigurationSection("animations");
    if (animations == null) return changed;
    for (String animation : animations.getKeys(false)) {
      String root = "animations." + animation + ".";
      changed += copyMissing(config, root + "frecuencia-ticks", root + "interval-ticks");
      changed += copyMissing(config, root + "duracion-ticks", root + "duration-ticks");
      changed += copyMissing(config, root + "repetir", root + "repeat");
      changed += copyMissing(config, root + "interpolacion", root + "interpolation");
    }
    return changed;
  }

  /**
   * Merges recursively and returns the number of leaf values written; creating an empty section
   * counts nothing. For example, source a:{x:1,y:2} with target b:{x:9} copies only y and returns
   * 1. A target that exists but is not a section blocks the whole subtree and returns 0.
   */
  private static int copyMissing(YamlConfiguration config, String source, String target) {
    if (!config.contains(source)) return 0;
    Object raw = config.get(source);
    if (raw instanceof ConfigurationSection sourceSection) {
      ConfigurationSection targetSection = config.getConfigurationSection(target);
      if (targetSection == null && !config.contains(target)) targetSection = config.createSection(target);
      if (targetSection == null) return 0;
      int changes = 0;
      for (String key : sourceSection.getKeys(false)) {
        changes += copyMissing(config, source + "." + key, target + "." + key);
      }
      return changes;
    }
    if (config.contains(target)) return 0;
    config.set(target, deepCopy(raw));
    return 1;
  }

  /**
   * Rebuilds maps and lists level by level so the new key does not share containers with the old
   * one. Other values are returned as they are.
   */
  private static Object deepCopy(Object value) {
    if (value instanceof Map<?, ?> map) {
      LinkedHashMap<Object, Object> copy = new LinkedHashMap<>();
      map.forEach((key, nested) -> copy.put(key, deepCopy(nested)));
      return copy;
    }
    if (value instanceof List<?> list) {
      return list.stream().map(ConfigMigrationService::deepCopy).toList();
    }
    return value;
  }

  /**
   * Returns 1 only when the key was absent and has now been set.
   */
  private static int setMissing(YamlConfiguration config, String key, Object value) {
    if (config.contains(key)) return 0;
    config.set(key, value);
    return 1;
  }

  /**
   * Pairs a file name in the data folder with the version that file is migrated to.
   */
  private record Schema(String file, int currentVersion) {}

  /**
   * Counts of files rewritten and files whose migration threw.
   */
  public record Report(int migratedFiles, int failedFiles) {}
}
