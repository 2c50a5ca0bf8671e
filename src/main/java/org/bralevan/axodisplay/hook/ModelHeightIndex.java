/*
 * Builds, from resource pack folders or ZIPs, a lookup of how far a model rises above a full block
 * when worn on the head, in blocks. load() first collects JSON files under assets/ that sit in a
 * models or items folder. It then computes a height per file by following parents and
 * item-definition references down to model elements. Finally it maps custom_model_data overrides
 * to those heights. height() answers by override first, then by model id, then by the material's
 * own item id.
 */
package org.bralevan.axodisplay.hook;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/** Índice resistente de altura de cabeza indexado una vez por reload de pack. */
public final class ModelHeightIndex {
    /**
     * threshold is the override's custom_model_data predicate; height is the computed height of
     * the model it points to.
     */
    private record OverrideHeight(double threshold, double height) {}
    /**
     * Keyed "namespace:path" without ".json": assets/minecraft/models/item/stone.json becomes
     * minecraft:item/stone.
     */
    private final Map<String, Double> models;
    /**
     * Keyed by the id of the file holding the overrides, such as minecraft:item/diamond_helmet,
     * with the overrides kept in file order.
     */
    private final Map<String, List<OverrideHeight>> legacy;

    private ModelHeightIndex(Map<String, Double> models, Map<String, List<OverrideHeight>> legacy) {
        // Immutable copies that are never changed after construction, which lets the hook share
        // one instance across threads.
        this.models = Map.copyOf(models);
        this.legacy = Map.copyOf(legacy);
    }

    public static ModelHeightIndex empty() {
        return new ModelHeightIndex(Map.of(), Map.of());
    }

    public boolean isEmpty() {
        return models.isEmpty() && legacy.isEmpty();
    }

    public double height(String model, String material, Integer customModelData) {
        if (customModelData != null) {
            double legacyHeight = -1;
            for (OverrideHeight override : legacy.getOrDefault("minecraft:item/" + material.toLowerCase(Locale.ROOT), List.of())) {
                // The last override in file order whose threshold is at most the value wins: with
                // thresholds 1→0.5 and 2→0.8, a value of 1 gives 0.5, a value of 5 gives 0.8, and
                // 0 matches none, so the model lookup below is used.
                if (customModelData >= override.threshold()) legacyHeight = override.height();
            }
            if (legacyHeight >= 0) return legacyHeight;
        }
        // The fallback id for DIAMOND_HELMET is minecraft:diamond_helmet, the id that
        // assets/minecraft/items/diamond_helmet.json receives. The result is 0 when neither id is
        // indexed.
        return models.getOrDefault(model, models.getOrDefault("minecraft:" + material.toLowerCase(Locale.ROOT), 0D));
    }

    /** Lee modelos e items de los packs (carpetas o ZIP) y calcula sus alturas. */
    public static ModelHeightIndex load(List<Path> packs, Consumer<String> warn) {
        // Keyed by path inside the pack; a later pack with the same path replaces the earlier
        // entry, so list order decides.
        Map<String, JsonObject> files = new HashMap<>();
        for (Path pack : packs) {
            if (!Files.exists(pack)) continue;
            try {
                if (Files.isDirectory(pack)) {
                    try (Stream<Path> paths = Files.walk(pack)) {
                        for (Path file : paths.filter(path -> Files.isRegularFile(path)).toList()) {
                            // Backslashes become '/' so directory names match the ZIP-style paths
                            // that accept() and path() use.
                            String name = pack.relativize(file).toString().replace('\\', '/');
                            if (accept(name) && Files.size(file) <= 2_000_000) {
                                try (InputStream in = Files.newInputStream(file)) { parse(files, name, in); }
                            }
                        }
                    }
                    continue;
                }
                try (ZipFile zip = new ZipFile(pack.toFile())) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        // getSize() is -1 when unknown, which passes this check; parse() enforces
                        // the limit on the bytes actually read.
                        if (!accept(entry.getName()) || entry.getSize() > 2_000_000) continue;
                        try (var in = zip.getInputStream(entry)) { parse(files, entry.getName(), in); }
                    }
                }
            } catch (IOException | RuntimeException error) {
                // One unreadable pack is reported and skipped; entries already read from it stay
                // in files.
                warn.accept("Pack " + pack + ": " + error.getMessage());
            }
        }

        Map<String, Double> models = new HashMap<>();
        for (String name : files.keySet()) {
            // Splits into "assets", namespace, folder and rest: assets/foo/models/hat/top.json
            // gives foo:hat/top, with substring removing the five characters of ".json".
            String[] parts = name.split("/", 4);
            if (parts.length < 4) continue;
            String id = parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5);
            // Each file starts with a fresh seen set, so cycle detection for one file can't affect
            // another.
            models.put(id, geometry(files, name, new HashSet<>()));
        }
        Map<String, List<OverrideHeight>> legacy = new HashMap<>();
        for (var entry : files.entrySet()) {
            if (!entry.getValue().has("overrides")) continue;
            String[] parts = entry.getKey().split("/", 4);
            if (parts.length < 4) continue;
            List<OverrideHeight> values = new ArrayList<>();
            try {
                for (JsonElement element : entry.getValue().getAsJsonArray("overrides")) {
                    JsonObject override = element.getAsJsonObject();
                    JsonObject predicate = override.getAsJsonObject("predicate");
                    if (predicate == null || !predicate.has("custom_model_data") || !override.has("model")) continue;
                    // Override heights read the finished model map, so this pass must run after
                    // it.
                    // A model named without a namespace is in "minecraft", as the game reads it.
                    String model = override.get("model").getAsString();
                    values.add(new OverrideHeight(predicate.get("custom_model_data").getAsDouble(),
                            models.getOrDefault(model.contains(":") ? model : "minecraft:" + model, 0D)));
                }
            } catch (RuntimeException malformed) { warn.accept("Invalid overrides: " + entry.getKey()); }
            // Stored under an id built the same way as the models keys. A malformed override ends
            // the loop, but the overrides read before it are kept.
            legacy.put(parts[1] + ":" + parts[3].substring(0, parts[3].length() - 5), List.copyOf(values));
        }
        return new ModelHeightIndex(models, legacy);
    }

    private static boolean accept(String name) {
        return name.startsWith("assets/") && name.endsWith(".json")
                && (name.contains("/models/") || name.contains("/items/"));
    }

    private static void parse(Map<String, JsonObject> files, String name, InputStream in) throws IOException {
        try {
            // Reads at most one byte past the limit, which is enough to detect an oversized entry
            // without reading all of it.
            byte[] data = in.readNBytes(2_000_001);
            if (data.length > 2_000_000) return;
            JsonElement json = JsonParser.parseString(new String(data, StandardCharsets.UTF_8));
            // JSON whose top level isn't an object is ignored.
            if (json.isJsonObject()) files.put(name, json.getAsJsonObject());
        } catch (JsonParseException malformed) {
            // Un JSON malformado debe degradar esa entrada, no abortar todo el reload.
        }
    }

    private static String path(String id, String type) {
        // A missing namespace means minecraft: "item/generated" with type "models" becomes
        // assets/minecraft/models/item/generated.json.
        String[] parts = id.split(":", 2);
        return "assets/" + (parts.length == 2 ? parts[0] : "minecraft") + "/" + type + "/"
                + parts[parts.length - 1] + ".json";
    }

    private static double geometry(Map<String, JsonObject> files, String name, Set<String> seen) {
        // A name already in seen means a cycle, and the 64 cap bounds long parent chains; both
        // give 0.
        if (!seen.add(name) || seen.size() > 64) return 0;
        JsonObject model = files.get(name);
        if (model == null) return 0;
        try {
            // Item definitions get a copy of seen, so their references can't mark names for
            // sibling branches.
            if (name.contains("/items/")) return references(files, model, new HashSet<>(seen));
            // Only the direct parent supplies elements and display when the model lacks them.
            JsonObject parent = model.has("parent") ? files.get(path(model.get("parent").getAsString(), "models")) : null;
            JsonArray elements = model.has("elements") ? model.getAsJsonArray("elements")
                    : parent != null ? parent.getAsJsonArray("elements") : null;
            // When neither the model nor its parent has elements, the search continues up the
            // parent chain with the same seen set.
            if (elements == null) return model.has("parent") ? geometry(files, path(model.get("parent").getAsString(), "models"), seen) : 0;

            JsonObject display = model.has("display") ? model.getAsJsonObject("display")
                    : parent != null ? parent.getAsJsonObject("display") : null;
            // Only the head display transform counts; without it the transform is identity (scale
            // 1, zero translation and rotation).
            JsonObject head = display == null ? null : display.getAsJsonObject("head");
            double[] scale = vector(head, "scale", 1);
            double[] translation = vector(head, "translation", 0);
            double[] rotation = vector(head, "rotation", 0);
            Quaterniond headRotation = new Quaterniond().rotationXYZ(Math.toRadians(rotation[0]),
                    Math.toRadians(rotation[1]), Math.toRadians(rotation[2]));

            // Starts at 16, the top of a full block, so a model that stays inside the block yields
            // 0.
            double top = 16;
            for (JsonElement elementValue : elements) {
                JsonObject element = elementValue.getAsJsonObject();
                double[] from = vector(element, "from", 0), to = vector(element, "to", 16);
                // Bits 0, 1 and 2 of the corner index choose from or to for x, y and z, visiting
                // all eight corners of the cuboid.
                for (int corner = 0; corner < 8; corner++) {
                    Vector3d point = new Vector3d(
                            (corner & 1) == 0 ? from[0] : to[0],
                            (corner & 2) == 0 ? from[1] : to[1],
                            (corner & 4) == 0 ? from[2] : to[2]);
                    JsonObject local = element.getAsJsonObject("rotation");
                    if (local != null) {
                        // The element rotation turns around its origin, which defaults to the
                        // block centre at 8.
                        double[] origin = vector(local, "origin", 8);
                        point.sub(origin[0], origin[1], origin[2]);
                        double angle = Math.toRadians(local.get("angle").getAsDouble());
                        switch (local.get("axis").getAsString()) {
                            case "x" -> point.rotateX(angle);
                            case "y" -> point.rotateY(angle);
                            case "z" -> point.rotateZ(angle);
                            default -> { }
                        }
                        point.add(origin[0], origin[1], origin[2]);
                    }
                    // The head transform works around the block centre: shift to the centre,
                    // scale, rotate, then shift back plus the translation.
                    point.sub(8, 8, 8).mul(scale[0], scale[1], scale[2]);
                    headRotation.transform(point);
                    point.add(8 + translation[0], 8 + translation[1], 8 + translation[2]);
                    top = Math.max(top, point.y);
                }
            }
            // Converts pixels above the block top to blocks: an element reaching y 24 gives 0.5,
            // and with head scale 2 that corner moves to (24−8)·2+8 = 40, giving 1.5. The result
            // is clamped to 0..16, and any RuntimeException from wrong JSON types, a missing angle
            // or axis, or short arrays yields 0.
            return Math.clamp((top - 16) / 16, 0, 16);
        } catch (RuntimeException malformed) { return 0; }
    }

    /** Recorre definiciones de items buscando referencias a otros modelos. */
    private static double references(Map<String, JsonObject> files, JsonElement value, Set<String> seen) {
        double best = 0;
        if (value.isJsonObject()) {
            for (var entry : value.getAsJsonObject().entrySet()) {
                if (entry.getKey().equals("model") && entry.getValue().isJsonPrimitive()
                        && entry.getValue().getAsJsonPrimitive().isString()) {
                    // Only a string value under "model" is resolved; object values, as in nested
                    // item definitions, are searched further. Each resolution gets its own copy of
                    // seen.
                    best = Math.max(best, geometry(files, path(entry.getValue().getAsString(), "models"), new HashSet<>(seen)));
                } else best = Math.max(best, references(files, entry.getValue(), seen));
            }
        } else if (value.isJsonArray()) {
            for (JsonElement child : value.getAsJsonArray()) best = Math.max(best, references(files, child, seen));
        }
        return best;
    }

    private static double[] vector(JsonObject object, String key, double fallback) {
        // An array with fewer than three values throws, and geometry() turns that into a height of
        // 0.
        if (object == null || !object.has(key)) return new double[]{fallback, fallback, fallback};
        JsonArray values = object.getAsJsonArray(key);
        return new double[]{values.get(0).getAsDouble(), values.get(1).getAsDouble(), values.get(2).getAsDouble()};
    }
}
