/*
 * Loads the plugin's YAML files after running migrations and checks the types, ranges and
 * cross-references of their values, throwing IllegalArgumentException with the file, the key path
 * and a reason as soon as one check fails. load reads the main config, groups, tags and
 * animations, plus the language file named by the main config's lang key, then calls validate.
 * validate walks each file with small checkers (number, bool, choice, color and others), and each
 * of them ends in fail. Animation names from animaciones.yml and from the caller's external set
 * are collected before groups are checked, so that layer animation keys and {anim:name}
 * placeholders in groups, tags and animations can be resolved against them.
 */
package org.bralevan.axodisplay.config;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axodisplay.hook.CosmeticHeightHook;
import org.bralevan.axodisplay.module.PluginModule;
import org.bralevan.axodisplay.util.ColorUtil;
import org.bralevan.axodisplay.util.ConditionUtil;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Holds the five parsed documents. Construction does no checking, so validate must run before the
 * values are trusted, as load does.
 */
public record ConfigurationCandidate(YamlConfiguration config, YamlConfiguration groups, YamlConfiguration tags,
                                     YamlConfiguration animations, YamlConfiguration language) {
    /**
     * Captures the name inside a placeholder such as "{anim:glow_1}", where group 1 is "glow_1".
     * Only letters, digits, underscores and hyphens match, so a name with any other character is
     * not treated as a reference.
     */
    private static final Pattern ANIMATION = Pattern.compile("\\{anim:([a-zA-Z0-9_-]+)}");

    /**
     * Migrations run before any file is read, so validation sees the migrated form. If even one
     * file fails to migrate, loading stops before anything is read.
     */
    public static ConfigurationCandidate load(Path directory, ConfigMigrationService migrations, Set<String> apiAnimations) {
        ConfigMigrationService.Report report = migrations.migrateAll();
        if (report.failedFiles() != 0) {
            throw new IllegalArgumentException("migraciones: " + report.failedFiles()
                    + " archivo(s) fallaron; consulta el error y las copias en backups/");
        }
        YamlConfiguration config = read(directory.resolve("config.yml"));
        YamlConfiguration groups = read(directory.resolve("grupos.yml"));
        YamlConfiguration tags = read(directory.resolve("tags.yml"));
        YamlConfiguration animations = read(directory.resolve("animaciones.yml"));
        String lang = config.getString("lang", "es_ES");
        // The name defaults to es_ES and is limited to letters, digits, underscore and hyphen, so
        // it cannot contain dots or separators and the resolved path stays directly inside lang/.
        if (lang == null || !lang.matches("[a-zA-Z0-9_-]+"))
            fail("config.yml", "lang", "nombre de idioma inválido");
        YamlConfiguration language = read(directory.resolve("lang").resolve(lang + ".yml"));
        ConfigurationCandidate result = new ConfigurationCandidate(config, groups, tags, animations, language);
        result.validate(apiAnimations);
        return result;
    }

    /**
     * Any exception raised by the load, such as a missing file, an I/O error or a YAML syntax
     * error, is rewrapped with the path, so callers only need to handle IllegalArgumentException.
     */
    public static YamlConfiguration read(Path path) {
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.load(path.toFile());
            return yaml;
        } catch (Exception error) {
            throw new IllegalArgumentException(path + " [YAML]: " + error.getMessage(), error);
        }
    }

    public void validate(Set<String> externalAnimations) {
        // The version must be an integer from 1 to the given maximum. A file with no
        // config-version key passes, because number ignores absent keys.
        version(config, "config.yml", 5);
        version(groups, "grupos.yml", 2);
        version(tags, "tags.yml", 2);
        version(animations, "animaciones.yml", 2);
        for (PluginModule module : PluginModule.values()) bool(config, "config.yml", module.configPath());
        // English and Spanish aliases are both listed. Every checker skips a missing key, so only
        // the aliases that are present must be booleans.
        for (String key : List.of("hide-when-sneaking", "hide-in-vanish", "hide-vanilla-nametag", "hide-in-spectator",
                "hide-in-creative", "native-passenger-mount", "show-self", "respect-vanish", "display.show-self",
                "tracking.respect-vanish", "ocultar-al-agacharse", "ocultar-en-vanish", "ocultar-nametag-vanilla",
                "ocultar-en-espectador", "ocultar-en-creativo", "montaje-nativo-pasajero",
                "optimizations.cache-unchanged-text", "optimizaciones.cachear-texto-sin-cambios", "preferences.persist-tags",
                "preferences.persist-toggle", "preferences.persist-self-hidden", "preferences.persist-admin-hidden"))
            bool(config, "config.yml", key);
        for (String key : List.of("update-interval-ticks", "frecuencia-actualizacion-ticks"))
            number(config, "config.yml", key, 1, Integer.MAX_VALUE, true);
        for (String key : List.of("tracking-distance", "tracking.distance", "optimizations.culling-distance-blocks",
                "optimizaciones.distancia-culling-bloques"))
            number(config, "config.yml", key, 1, Integer.MAX_VALUE, false);
        for (String key : List.of("movement-lead-ticks", "adelanto-movimiento-ticks"))
            number(config, "config.yml", key, 0, 3, false);
        // The timeout must be a whole number from 100 to 5000. For example, 50 or 250.5 fails.
        number(config, "config.yml", "simple-voice-chat.speaking-timeout-ms", 100, 5000, true);
        for (String key : List.of("disabled-worlds", "mundos-desactivados")) strings(config, "config.yml", key);
        // A root that is present but not a map fails here. Otherwise its nested values are checked
        // through dotted paths such as "java-settings.scale".
        for (String root : List.of("java-settings", "bedrock-settings", "configuracion-java", "configuracion-bedrock")) {
            sectionIfPresent(config, "config.yml", root);
            number(config, "config.yml", root + ".y-offset", -Float.MAX_VALUE, Float.MAX_VALUE, false);
            // The lower bound of Float.MIN_NORMAL rejects zero and negative scales or view ranges,
            // while any positive finite float passes.
            number(config, "config.yml", root + ".scale", Float.MIN_NORMAL, Float.MAX_VALUE, false);
            number(config, "config.yml", root + ".view-range", Float.MIN_NORMAL, Float.MAX_VALUE, false);
            number(config, "config.yml", root + ".line-width", 1, Integer.MAX_VALUE, true);
            choice(config, "config.yml", root + ".billboard", Set.of("CENTER", "FIXED", "VERTICAL", "HORIZONTAL"));
            for (String key : List.of("text-shadow", "see-through")) bool(config, "config.yml", root + "." + key);
            color(config, "config.yml", root + ".background-color");
        }
        for (String root : List.of("ecosmetics.type-offsets", "ecosmetics.cosmetic-offsets")) {
            sectionIfPresent(config, "config.yml", root);
            ConfigurationSection offsets = config.getConfigurationSection(root);
            if (offsets != null) {
                // getKeys(true) yields every nested key. Only leaves are checked, and each must be
                // a finite float, so offsets may be grouped in sub-maps to any depth.
                for (String key : offsets.getKeys(true))
                    if (!offsets.isConfigurationSection(key))
                        number(config, "config.yml", root + "." + key, -Float.MAX_VALUE, Float.MAX_VALUE, false);
            }
        }
        try {
            CosmeticHeightHook.validate(config);
        } catch (IllegalArgumentException error) {
            // The hook's message is re-thrown through fail, so it reads like every other error,
            // under the path "cosmetic-height".
            fail("config.yml", "cosmetic-height", error.getMessage());
        }

        Set<String> names = new HashSet<>();
        // Names are stored lower-cased, so every later reference check is case-insensitive.
        // External names go in first, so YAML names are compared against them.
        if (externalAnimations != null)
            externalAnimations.forEach(externalName -> names.add(externalName.toLowerCase(Locale.ROOT)));
        ConfigurationSection animationRoot = mapping(animations, "animaciones.yml", "animations", "animaciones");
        if (animationRoot != null) {
            for (String name : animationRoot.getKeys(false)) {
                if (!name.matches("[a-zA-Z0-9_-]+")) fail("animaciones.yml", name, "nombre inválido");
                // add returns false when the lower-cased name is already known. That counts as a
                // duplicate unless the lower-cased name is itself in the external set. For
                // example, with external {"wave"}, a YAML animation "Wave" passes, but YAML
                // entries "glow" and "GLOW" fail on the second one.
                if (!names.add(name.toLowerCase(Locale.ROOT))
                        && (externalAnimations == null || !externalAnimations.contains(name.toLowerCase(Locale.ROOT))))
                    fail("animaciones.yml", name, "nombre duplicado");
                ConfigurationSection item = requiredSection(animationRoot, "animaciones.yml", name);
                choice(item, "animaciones.yml", "type", Set.of("TEXT", "MOVE", "ROTATE", "SCALE", "PULSE",
                        "BRIGHTNESS", "COLOR", "GRADIENT", "RAINBOW", "FADE_IN", "FADE_OUT", "MOVEMENT", "TRANSLATE",
                        "ROTATION", "SCALING", "COLOR_TRANSITION", "TRANSITION", "FADEIN", "APPEAR", "FADEOUT", "DISAPPEAR"));
                for (String key : List.of("interval-ticks", "duration-ticks", "frecuencia-ticks", "duracion-ticks"))
                    number(item, "animaciones.yml", key, 1, Integer.MAX_VALUE, true);
                for (String key : List.of("repeat", "repetir")) bool(item, "animaciones.yml", key);
                choice(item, "animaciones.yml", "interpolation", Set.of("LINEAR", "EASE_IN", "EASE_OUT", "EASE_IN_OUT", "SINE"));
                condition(item.get("condition"), "animaciones.yml", item.getCurrentPath() + ".condition");
                strings(item, "animaciones.yml", "frames");
                // The type defaults to TEXT, so an entry without a type needs a non-empty frames
                // list, and a missing frames key yields an empty list.
                if (item.getString("type", "TEXT").equalsIgnoreCase("TEXT") && item.getStringList("frames").isEmpty())
                    fail("animaciones.yml", item.getCurrentPath() + ".frames", "TEXT requiere al menos un frame");
                for (String vector : List.of("from", "to")) for (String axis : List.of("x", "y", "z"))
                    number(item, "animaciones.yml", vector + "." + axis, -Float.MAX_VALUE, Float.MAX_VALUE, false);
                number(item, "animaciones.yml", "amount", -Float.MAX_VALUE, Float.MAX_VALUE, false);
                for (String key : List.of("from-brightness", "to-brightness"))
                    number(item, "animaciones.yml", key, 0, 15, true);
                // These colours must be literal #RRGGBB strings, for example "#FF8800", which is
                // stricter than the ColorUtil parsing that color uses elsewhere.
                for (String key : List.of("from-color", "to-color", "color.from", "color.to"))
                    if (item.contains(key) && !item.getString(key, "").matches("#[0-9a-fA-F]{6}"))
                        fail("animaciones.yml", item.getCurrentPath() + "." + key, "se requiere #RRGGBB");
            }
        }

        ConfigurationSection groupRoot = mapping(groups, "grupos.yml", "groups", "grupos");
        // At least one group is required. fail throws, so the loop below never runs on a null
        // root.
        if (groupRoot == null || groupRoot.getKeys(false).isEmpty())
            fail("grupos.yml", "groups", "se requiere al menos un grupo");
        for (String name : groupRoot.getKeys(false)) {
            ConfigurationSection group = requiredSection(groupRoot, "grupos.yml", name);
            common(group, "grupos.yml");
            for (String key : List.of("background-color", "color-fondo")) color(group, "grupos.yml", key);
            for (String key : List.of("lines.java", "lines.bedrock", "lineas.java", "lineas.bedrock")) lines(group, key, names);
            for (String root : List.of("displayGroups", "display-groups")) {
                sectionIfPresent(group, "grupos.yml", root);
                ConfigurationSection layers = group.getConfigurationSection(root);
                if (layers == null) continue;
                for (String id : layers.getKeys(false)) {
                    ConfigurationSection layer = requiredSection(layers, "grupos.yml", id);
                    common(layer, "grupos.yml");
                    choice(layer, "grupos.yml", "type", Set.of("TEXT", "ITEM", "BLOCK"));
                    choice(layer, "grupos.yml", "platform", Set.of("ALL", "JAVA", "BEDROCK"));
                    for (String key : List.of("visible", "shadow", "glow.enabled")) bool(layer, "grupos.yml", key);
                    number(layer, "grupos.yml", "update-interval-ticks", 1, Integer.MAX_VALUE, true);
                    number(layer, "grupos.yml", "amount", 1, 99, true);
                    number(layer, "grupos.yml", "opacity", 0, 255, true);
                    number(layer, "grupos.yml", "brightness", -1, 15, true);
                    for (String key : List.of("color", "glow.color")) color(layer, "grupos.yml", key);
                    for (String vector : List.of("offset", "rotation", "scale")) {
                        // A scale can be a single positive number, or a map of x, y and z where
                        // each axis must also be positive. Offset and rotation accept only the map
                        // form, with any finite value.
                        if (vector.equals("scale") && layer.contains(vector) && !layer.isConfigurationSection(vector)) {
                            number(layer, "grupos.yml", vector, Float.MIN_NORMAL, Float.MAX_VALUE, false);
                            continue;
                        }
                        sectionIfPresent(layer, "grupos.yml", vector);
                        for (String axis : List.of("x", "y", "z"))
                            number(layer, "grupos.yml", vector + "." + axis,
                                    vector.equals("scale") ? Float.MIN_NORMAL : -Float.MAX_VALUE, Float.MAX_VALUE, false);
                    }
                    String type = layer.getString("type", "TEXT").toUpperCase(Locale.ROOT);
                    if (!type.equals("TEXT")) {
                        String raw = layer.getString("material", "");
                        // Block-state data after the first "[" is dropped before the lookup. For
                        // example, "oak_stairs[facing=north]" is looked up as "oak_stairs".
                        String materialName = raw.split("\\[", 2)[0];
                        Material material = raw.contains("%") ? null : Material.matchMaterial(materialName);
                        // Non-TEXT layers need a material that is not air, that is a block for
                        // BLOCK and an item for ITEM. Values containing "%" are not checked at
                        // all.
                        if (!raw.contains("%") && (material == null || material.isAir()
                                || type.equals("BLOCK") && !material.isBlock() || type.equals("ITEM") && !material.isItem()))
                            fail("grupos.yml", layer.getCurrentPath() + ".material", "material incompatible: " + raw);
                    }
                    for (String key : List.of("lines.java", "lines.bedrock")) lines(layer, key, names);
                    if (layer.contains("animation")) {
                        string(layer, "grupos.yml", "animation");
                        // The value is a comma-separated list. Blank parts are skipped and each
                        // part is trimmed, so "pulse, Glow" checks "pulse" and "Glow", each
                        // matched without regard to case.
                        for (String animation : layer.getString("animation", "").split(","))
                            if (!animation.isBlank())
                                reference(names, animation.trim(), "grupos.yml", layer.getCurrentPath() + ".animation");
                    }
                }
            }
        }

        ConfigurationSection tagRoot = mapping(tags, "tags.yml", "tags", "etiquetas");
        // Unlike groups, the tag root is optional and may be empty.
        if (tagRoot != null) for (String name : tagRoot.getKeys(false)) {
            ConfigurationSection tag = requiredSection(tagRoot, "tags.yml", name);
            common(tag, "tags.yml");
            for (String key : List.of("java", "bedrock", "java-display", "bedrock-display")) string(tag, "tags.yml", key);
        }

        // getValues(true) flattens the file, so each leaf must be text. Section entries are passed
        // over because their own leaves appear separately in the same map.
        for (Map.Entry<String, Object> entry : language.getValues(true).entrySet())
            if (!(entry.getValue() instanceof ConfigurationSection) && !(entry.getValue() instanceof String))
                fail("lang/" + config.getString("lang", "es_ES") + ".yml", entry.getKey(), "se requiere texto");
        for (String file : List.of("groups", "tags", "animations")) {
            ConfigurationSection root = switch (file) {
                case "groups" -> groups;
                case "tags" -> tags;
                default -> animations;
            };
            // Scanning starts from an empty path, so the reported paths begin with a dot, such as
            // ".vip.lines.java[0]".
            scanReferences(root.getValues(false), names, file.equals("groups") ? "grupos.yml" : file.equals("tags") ? "tags.yml" : "animaciones.yml", "");
        }
    }

    /**
     * Checks the keys shared by groups, layers and tags: priority aliases must be integers in the
     * int range, permissions must be text, and conditions must parse.
     */
    private static void common(ConfigurationSection section, String file) {
        for (String key : List.of("priority", "prioridad", "order"))
            number(section, file, key, Integer.MIN_VALUE, Integer.MAX_VALUE, true);
        for (String key : List.of("permission", "permiso")) string(section, file, key);
        for (String key : List.of("condition", "condicion"))
            condition(section.get(key), file, section.getCurrentPath() + "." + key);
    }

    /**
     * Each entry must be either a plain string or a map holding a string under text or texto. The
     * map's condition is checked, with condition preferred over condicion. Errors are always
     * reported under grupos.yml.
     */
    private static void lines(ConfigurationSection section, String key, Set<String> names) {
        if (!section.contains(key)) return;
        String path = section.getCurrentPath() + "." + key;
        if (!(section.get(key) instanceof List<?> list)) {
            fail("grupos.yml", path, "se requiere una lista");
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            Object item = list.get(i);
            if (item instanceof String) continue;
            if (item instanceof Map<?, ?> map && (map.getOrDefault("text", null) instanceof String || map.get("texto") instanceof String)) {
                condition(map.containsKey("condition") ? map.get("condition") : map.get("condicion"), "grupos.yml", path + "[" + i + "].condition");
            } else fail("grupos.yml", path + "[" + i + "]", "línea sin texto");
        }
    }

    /**
     * Walks any value recursively. Sections and maps extend the path with ".key", lists extend it
     * with "[i]", and every {anim:...} in a string must name a known animation. Other scalars are
     * ignored.
     */
    private static void scanReferences(Object value, Set<String> names, String file, String path) {
        if (value instanceof ConfigurationSection section) {
            scanReferences(section.getValues(false), names, file, path);
        } else if (value instanceof Map<?, ?> map) {
            map.forEach((key, item) -> scanReferences(item, names, file, path + "." + key));
        } else if (value instanceof List<?> list) {
            for (int i = 0; i < list.size(); i++) scanReferences(list.get(i), names, file, path + "[" + i + "]");
        } else if (value instanceof String text) {
            Matcher matcher = ANIMATION.matcher(text);
            while (matcher.find()) reference(names, matcher.group(1), file, path);
        }
    }

    private static void reference(Set<String> names, String name, String file, String path) {
        if (!names.contains(name.toLowerCase(Locale.ROOT)))
            fail(file, path, "animación inexistente: " + name);
    }

    /**
     * A null value, meaning the key is absent, is allowed. Anything else must be a string that
     * ConditionUtil accepts.
     */
    private static void condition(Object value, String file, String path) {
        if (value != null && (!(value instanceof String text) || !ConditionUtil.isValidExpression(text)))
            fail(file, path, "expresión de condición inválida");
    }

    /**
     * The first key wins whenever it is present, even if the fallback also exists. The result is
     * null when neither key is present.
     */
    private static ConfigurationSection mapping(ConfigurationSection yaml, String file, String first, String fallback) {
        String key = yaml.contains(first) ? first : fallback;
        sectionIfPresent(yaml, file, key);
        return yaml.getConfigurationSection(key);
    }

    /**
     * Returns only a non-null section, because fail throws when the key is missing or is not a
     * map.
     */
    private static ConfigurationSection requiredSection(ConfigurationSection yaml, String file, String key) {
        ConfigurationSection result = yaml.getConfigurationSection(key);
        if (result == null) fail(file, yaml.getCurrentPath() + "." + key, "se requiere un mapa");
        return result;
    }

    private static void sectionIfPresent(ConfigurationSection yaml, String file, String key) {
        if (yaml.contains(key) && !yaml.isConfigurationSection(key))
            fail(file, yaml.getCurrentPath() + "." + key, "se requiere un mapa");
    }

    private static void version(ConfigurationSection yaml, String file, int max) {
        number(yaml, file, "config-version", 1, max, true);
    }

    private static void bool(ConfigurationSection yaml, String file, String key) {
        if (yaml.contains(key) && !(yaml.get(key) instanceof Boolean))
            fail(file, yaml.getCurrentPath() + "." + key, "se requiere true o false");
    }

    private static void string(ConfigurationSection yaml, String file, String key) {
        if (yaml.contains(key) && !(yaml.get(key) instanceof String))
            fail(file, yaml.getCurrentPath() + "." + key, "se requiere texto");
    }

    private static void strings(ConfigurationSection yaml, String file, String key) {
        if (yaml.contains(key) && (!(yaml.get(key) instanceof List<?> list)
                || list.stream().anyMatch(value -> !(value instanceof String))))
            fail(file, yaml.getCurrentPath() + "." + key, "se requiere una lista de textos");
    }

    /**
     * Values are trimmed, upper-cased and have hyphens turned into underscores before the lookup,
     * so "ease-in" matches EASE_IN. A non-string value fails first inside string.
     */
    private static void choice(ConfigurationSection yaml, String file, String key, Set<String> choices) {
        if (!yaml.contains(key)) return;
        string(yaml, file, key);
        if (!choices.contains(yaml.getString(key, "").trim().toUpperCase(Locale.ROOT).replace('-', '_')))
            fail(file, yaml.getCurrentPath() + "." + key, "valor desconocido: " + yaml.get(key));
    }

    private static void color(ConfigurationSection yaml, String file, String key) {
        if (!yaml.contains(key)) return;
        string(yaml, file, key);
        // A blank string passes. Any other value must be parsed by ColorUtil to a non-null colour.
        if (!yaml.getString(key, "").isBlank() && ColorUtil.parseColor(yaml.getString(key), null) == null)
            fail(file, yaml.getCurrentPath() + "." + key, "color inválido");
    }

    /**
     * The value must be a finite Number within [min, max]. With integral set, it must also equal
     * its rounded value, so 2.0 passes and 2.5 fails. A quoted "5" fails because it is a String.
     */
    private static void number(ConfigurationSection yaml, String file, String key, double min, double max, boolean integral) {
        if (!yaml.contains(key)) return;
        Object raw = yaml.get(key);
        if (!(raw instanceof Number value) || !Double.isFinite(value.doubleValue()) || value.doubleValue() < min
                || value.doubleValue() > max || integral && value.doubleValue() != Math.rint(value.doubleValue()))
            fail(file, yaml.getCurrentPath() + "." + key, "se requiere número " + (integral ? "entero " : "")
                    + "entre " + min + " y " + max + "; recibido: " + raw);
    }

    /**
     * Every error message follows the form "file [path]: reason", for example "grupos.yml
     * [groups]: se requiere al menos un grupo".
     */
    private static void fail(String file, String path, String reason) {
        throw new IllegalArgumentException(file + " [" + path + "]: " + reason);
    }
}
