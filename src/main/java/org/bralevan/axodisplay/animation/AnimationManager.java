/*
 * Turns configured and plugin-registered animations into per-tick text frames and transform
 * samples for displays. The loader reads an animations section into an immutable name-to-Animation
 * map, which each load replaces as a whole. Code-registered functions live in a separate map that
 * is handed from each manager to the one that replaces it. Callers advance the shared tick
 * counter, expand {anim:name} tokens in text, or fold several listed animations into one Sample. A
 * revision counter changes whenever the definitions change, so callers can tell when cached
 * results are stale.
 */
package org.bralevan.axodisplay.animation;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.LongFunction;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axodisplay.AxoDisplayPlugin;
import org.bralevan.axodisplay.config.ConfigurationCandidate;
import org.bralevan.axodisplay.util.ConditionUtil;
import org.bukkit.Color;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

public final class AnimationManager {
    /**
     * Names are limited to letters, digits, underscore and hyphen, so a token with a space or dot
     * is left untouched in the text.
     */
    private static final Pattern ANIM_PATTERN = Pattern.compile("\\{anim:([a-zA-Z0-9_-]+)}");
    private final AxoDisplayPlugin plugin;
    /**
     * Always an immutable copy that load swaps in as a whole, so readers on other threads see
     * either the old set or the new set, never a partly filled map.
     */
    private volatile Map<String, Animation> animations = Map.of();
    /**
     * Advanced by incrementTickCounter; parseAnimations reads it, while the other lookups take
     * their tick from the caller.
     */
    private volatile long globalTickCounter;
    private final Map<String, LongFunction<String>> apiAnimations;
    private final AtomicLong definitionRevision = new AtomicLong();

    public long getDefinitionRevision() {
        return definitionRevision.get();
    }

    public AnimationManager(AxoDisplayPlugin plugin) {
        this.plugin = plugin;
        this.apiAnimations = new ConcurrentHashMap<>();
    }

    /**
     * The new manager shares the previous manager's API map instance rather than copying it, so
     * registrations survive a reload. It also carries the tick counter over so running animations
     * do not jump back to their first frame.
     */
    public AnimationManager(AxoDisplayPlugin plugin, FileConfiguration cfg, AnimationManager previous) {
        this.plugin = plugin;
        this.apiAnimations = previous == null ? new ConcurrentHashMap<>() : previous.apiAnimations;
        if (previous != null) this.globalTickCounter = previous.globalTickCounter;
        load(cfg);
    }

    /**
     * The revision is bumped before the map is cleared, so a caller comparing revisions notices
     * the disable.
     */
    public void disable() {
        definitionRevision.incrementAndGet();
        animations = Map.of();
        globalTickCounter = 0L;
    }

    public void reload() {
        // Writes the bundled default only when the file is missing, so user edits are never
        // overwritten before the file is read.
        saveDefaultAnimFile();
        load(ConfigurationCandidate.read(plugin.getDataFolder().toPath().resolve("animaciones.yml")));
    }

    private void load(FileConfiguration cfg) {
        // Bumped even when the section is missing, because an empty result is still a change from
        // whatever was loaded before.
        definitionRevision.incrementAndGet();
        ConfigurationSection section = cfg.getConfigurationSection("animations");
        if (section == null) section = cfg.getConfigurationSection("animaciones");
        if (section == null) { animations = Map.of(); return; }
        Map<String, Animation> loaded = new HashMap<>();
        for (String name : section.getKeys(false)) {
            ConfigurationSection s = section.getConfigurationSection(name);
            // Plain values under the section are skipped; only nested sections describe
            // animations.
            if (s == null) continue;
            Animation a = parse(name, s);
            // Keys are lowercased so lookups are case-insensitive; two names that differ only by
            // case end up as one entry, and one replaces the other.
            if (a != null) loaded.put(name.toLowerCase(Locale.ROOT), a);
        }
        animations = Map.copyOf(loaded);
    }

    private Animation parse(String name, ConfigurationSection s) {
        Type type;
        try {
            // Aliases map onto enum constants; any other text goes to valueOf, which throws
            // IllegalArgumentException for an unknown type and is turned into a warning and a
            // skipped entry.
            type = switch (s.getString("type", "TEXT").trim().toUpperCase(Locale.ROOT)) {
                case "MOVEMENT", "TRANSLATE" -> Type.MOVE;
                case "ROTATION" -> Type.ROTATE;
                case "SCALING" -> Type.SCALE;
                case "COLOR_TRANSITION", "TRANSITION" -> Type.COLOR;
                case "FADEIN", "APPEAR" -> Type.FADE_IN;
                case "FADEOUT", "DISAPPEAR" -> Type.FADE_OUT;
                default -> Type.valueOf(s.getString("type", "TEXT").trim().toUpperCase(Locale.ROOT));
            };
        } catch (IllegalArgumentException | NullPointerException e) {
            plugin.getLogger().warning("[AxoDisplay] Tipo de animación inválido en animations." + name + ".type");
            return null;
        }
        // The English key is read first with the Spanish key as its default, and any value below 1
        // becomes 1, so an interval of 0 still advances every tick.
        int interval = Math.max(1, s.getInt("interval-ticks", s.getInt("frecuencia-ticks", 1)));
        List<String> frames = List.copyOf(s.getStringList("frames"));
        if (type == Type.TEXT && frames.isEmpty()) {
            plugin.getLogger().warning("[AxoDisplay] La animación TEXT '" + name + "' no tiene frames; omitida.");
            return null;
        }
        // With frames, duration defaults to one interval per frame, e.g. 4 frames at interval 5
        // give 20 ticks. Without frames, RAINBOW defaults to 360 ticks and every other type to 20.
        int inferredDuration = frames.isEmpty()
                ? (type == Type.RAINBOW ? 360 : 20)
                : Math.max(interval, frames.size() * interval);
        int duration = Math.max(1, s.getInt("duration-ticks", s.getInt("duracion-ticks", inferredDuration)));
        // Color, brightness and scale amount are read for every type even when unused; only the
        // matching type reads them later in sample.
        return new Animation(name, type, interval, duration, s.getBoolean("repeat", s.getBoolean("repetir", true)),
                s.getString("interpolation", "linear"), s.getString("condition", ""), frames,
                vector(s, "from"), vector(s, "to"), s.getDouble("amount", 0.15),
                s.getString("from-color", s.getString("color.from", "#FF0000")),
                s.getString("to-color", s.getString("color.to", "#00FFFF")),
                s.getInt("from-brightness", 0), s.getInt("to-brightness", 15));
    }

    private static Vector vector(ConfigurationSection s, String path) {
        ConfigurationSection c = s.getConfigurationSection(path);
        // A missing section yields the zero vector, which Sample.scale treats as scale 1 on each
        // axis.
        if (c == null) return new Vector(0, 0, 0);
        return new Vector(c.getDouble("x", 0), c.getDouble("y", 0), c.getDouble("z", 0));
    }

    public void incrementTickCounter(long ticks) {
        // Negative steps are ignored, so the counter only moves forward.
        globalTickCounter += Math.max(0L, ticks);
    }

    /** Transfiere el reloj del manager anterior a este. */
    public void inheritClock(AnimationManager previous) {
        this.globalTickCounter = previous.globalTickCounter;
    }

    public long getGlobalTickCounter() {
        return globalTickCounter;
    }

    /**
     * Returns the smallest interval among the listed names, e.g. "pulse, spin" with intervals 4
     * and 2 gives 2. Any API animation forces 1, since it can change on every tick.
     * Integer.MAX_VALUE means nothing listed is animated.
     */
    public int getSamplingInterval(String configured) {
        if (configured == null || configured.isBlank()) return Integer.MAX_VALUE;
        int result = Integer.MAX_VALUE;
        for (String raw : configured.split(",")) {
            String key = raw.trim().toLowerCase(Locale.ROOT);
            if (apiAnimations.containsKey(key)) result = 1;
            Animation animation = animations.get(key);
            if (animation != null) result = Math.min(result, animation.intervalTicks());
        }
        return result;
    }

    public String parseAnimations(String text) {
        return parseAnimations(text, ignored -> true);
    }

    /**
     * API animations win over configured ones with the same name. An unknown name or a failing API
     * function leaves the token text in place, and a configured animation whose condition fails
     * shows its first frame. quoteReplacement stops $ and backslashes in frames from being read as
     * group references.
     */
    public String parseAnimations(String text, Predicate<String> conditionEvaluator) {
        if (text == null || text.isEmpty() || !text.contains("{anim:")) return text;
        Matcher m = ANIM_PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1).toLowerCase(Locale.ROOT);
            LongFunction<String> api = apiAnimations.get(key);
            Animation a = animations.get(key);
            String replacement = api != null ? safeFrame(api, globalTickCounter, m.group(0))
                    : (a == null ? m.group(0) : a.frameAt(globalTickCounter, conditionAllows(a.condition(), conditionEvaluator)));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /**
     * Always renders tick 0 and ignores conditions. Unlike parseAnimations, unknown names and
     * failing API functions are removed instead of kept as tokens.
     */
    public String parseStaticFrame(String text) {
        if (text == null || text.isEmpty() || !text.contains("{anim:")) return text;
        Matcher m = ANIM_PATTERN.matcher(text);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String key = m.group(1).toLowerCase(Locale.ROOT);
            LongFunction<String> api = apiAnimations.get(key);
            Animation a = animations.get(key);
            String replacement = api != null ? safeFrame(api, 0L, "")
                    : (a == null ? "" : a.frameAt(0L));
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public void registerTextAnimation(String name, LongFunction<String> animation) {
        // The name is validated before the null check on the function, so a bad name is reported
        // first.
        String key = normalizeApiName(name);
        if (animation == null) throw new IllegalArgumentException("animation cannot be null");
        // A second registration under the same name replaces the first.
        apiAnimations.put(key, animation);
        definitionRevision.incrementAndGet();
    }

    public void unregisterApiAnimation(String name) {
        // The name is trimmed here but not at registration, and the revision only changes when an
        // entry was really removed.
        if (name != null && apiAnimations.remove(name.trim().toLowerCase(Locale.ROOT)) != null) definitionRevision.incrementAndGet();
    }

    public Set<String> getApiAnimationNames() {
        return Set.copyOf(apiAnimations.keySet());
    }

    /**
     * Collects the values that the conditions of each listed configured animation refer to; API
     * animations have no condition and add nothing.
     */
    public Set<String> getConditionReferences(String configured) {
        Set<String> references = new HashSet<>();
        if (configured != null) for (String raw : configured.split(",")) {
            Animation animation = animations.get(raw.trim().toLowerCase(Locale.ROOT));
            if (animation != null) references.addAll(ConditionUtil.referencedValues(animation.condition()));
        }
        return Set.copyOf(references);
    }

    private static String safeFrame(LongFunction<String> animation, long tick, String fallback) {
        // A null frame becomes an empty string, and any runtime failure in the function yields the
        // caller's fallback.
        try { String value = animation.apply(tick); return value == null ? "" : value; }
        catch (RuntimeException ignored) { return fallback; }
    }

    private static String normalizeApiName(String name) {
        if (name == null || !name.matches("[a-zA-Z0-9_-]+")) throw new IllegalArgumentException("animation name must use letters, numbers, _ or -");
        return name.toLowerCase(Locale.ROOT);
    }

    public String resolveLayerFrame(String configured, long tick, boolean staticFrame) {
        return resolveLayerFrame(configured, tick, staticFrame, ignored -> true);
    }

    /**
     * Only the first listed TEXT animation that exists is used; the rest of the list is ignored. A
     * static frame forces tick 0 but still checks the condition, so a failing condition shows the
     * first frame.
     */
    public String resolveLayerFrame(String configured, long tick, boolean staticFrame, Predicate<String> evaluator) {
        if (configured == null || configured.isBlank()) return "";
        for (String raw : configured.split(",")) {
            Animation animation = animations.get(raw.trim().toLowerCase(Locale.ROOT));
            if (animation == null || animation.type() != Type.TEXT) continue;
            boolean enabled = conditionAllows(animation.condition(), evaluator);
            return animation.frameAt(staticFrame ? 0L : tick, enabled);
        }
        return "";
    }

    /**
     * Non-TEXT animations whose condition passes are folded left to right with combine, so list
     * order decides which brightness or color wins.
     */
    public Sample sample(String configured, long tick, Predicate<String> evaluator) {
        Sample result = Sample.IDENTITY;
        if (configured == null || configured.isBlank()) return result;
        for (String raw : configured.split(",")) {
            Animation animation = animations.get(raw.trim().toLowerCase(Locale.ROOT));
            if (animation == null || animation.type() == Type.TEXT || !conditionAllows(animation.condition(), evaluator)) continue;
            result = result.combine(animation.sample(tick));
        }
        return result;
    }

    static boolean conditionAllows(String condition, Predicate<String> evaluator) {
        // A blank condition always passes; a non-blank one fails when no evaluator is supplied.
        return condition == null || condition.isBlank() || evaluator != null && evaluator.test(condition);
    }

    private void saveDefaultAnimFile() {
        File f = new File(plugin.getDataFolder(), "animaciones.yml");
        if (!f.exists()) plugin.saveResource("animaciones.yml", false);
    }

    private enum Type { TEXT, MOVE, ROTATE, PULSE, SCALE, BRIGHTNESS, COLOR, GRADIENT, RAINBOW, FADE_IN, FADE_OUT }
    /**
     * Matched in progress after uppercasing and turning hyphens into underscores, so "ease-in-out"
     * selects EASE_IN_OUT.
     */
    private enum Easing { LINEAR, EASE_IN, EASE_OUT, EASE_IN_OUT, SINE }
    private record Vector(double x, double y, double z) {}

    /**
     * easing stays a raw string and is parsed on every sample, and scaleAmount is only read by
     * PULSE.
     */
    private record Animation(String name, Type type, int intervalTicks, int durationTicks, boolean repeat,
                             String easing, String condition, List<String> frames, Vector from, Vector to, double scaleAmount,
                             String fromColor, String toColor, int fromBrightness, int toBrightness) {
        String frameAt(long tick) { return frameAt(tick, true); }

        String frameAt(long tick, boolean enabled) {
            return resolveFrame(frames, tick, durationTicks, repeat, enabled);
        }

        /**
         * Progress is eased once and then used to interpolate each axis from from to to, so MOVE
         * and ROTATE share the same curve.
         */
        Sample sample(long tick) {
            double progress = progress(tick, durationTicks, repeat, easing);
            double x = lerp(from.x(), to.x(), progress), y = lerp(from.y(), to.y(), progress), z = lerp(from.z(), to.z(), progress);
            return switch (type) {
                case TEXT -> Sample.IDENTITY;
                case MOVE -> new Sample(x, y, z, 0, 0, 0, 1, 1, 1, -1, null, null, 255, 0, false);
                case ROTATE -> new Sample(0, 0, 0, x, y, z, 1, 1, 1, -1, null, null, 255, 0, false);
                // With amount 0.15, progress 0.25 gives sin of a half turn, so the scale peaks at
                // 1.15 and falls to 0.85 at 0.75.
                case PULSE -> { double s = 1 + scaleAmount * Math.sin(progress * Math.PI * 2); yield new Sample(0, 0, 0, 0, 0, 0, s, s, s, -1, null, null, 255, 0, false); }
                case SCALE -> Sample.scale(from.x(), from.y(), from.z(), to.x(), to.y(), to.z(), progress);
                // Defaults 0 to 15 at progress 0.5 give 7.5, which rounds to 8.
                case BRIGHTNESS -> new Sample(0, 0, 0, 0, 0, 0, 1, 1, 1, (int) Math.round(lerp(fromBrightness, toBrightness, progress)), null, null, 255, 0, false);
                case COLOR -> new Sample(0, 0, 0, 0, 0, 0, 1, 1, 1, -1, interpolateHex(fromColor, toColor, progress), null, 255, 0, false);
                // Like COLOR, but also carries the fixed end color as the gradient's second stop.
                case GRADIENT -> new Sample(0, 0, 0, 0, 0, 0, 1, 1, 1, -1, interpolateHex(fromColor, toColor, progress), toColor, 255, 0, false);
                // Phase in degrees. Progress 0.5 gives 180, and a finished non-repeating animation
                // reaches 360.
                case RAINBOW -> new Sample(0, 0, 0, 0, 0, 0, 1, 1, 1, -1, null, null, 255, (int) Math.floor(progress * 360.0), true);
                case FADE_IN -> Sample.fadeIn(progress);
                case FADE_OUT -> Sample.fadeOut(progress);
            };
        }
    }

    /**
     * Fields that a Sample leaves unset use neutral values: brightness -1, color null, opacity
     * 255, scale 1, so combine can tell them from real values.
     */
    public record Sample(double moveX, double moveY, double moveZ, double rotateX, double rotateY, double rotateZ,
                         double scaleX, double scaleY, double scaleZ, int brightness, String color, String gradientEnd,
                         int opacity, int rainbowPhase, boolean rainbow) {
        public static final Sample IDENTITY = new Sample(0, 0, 0, 0, 0, 0, 1, 1, 1, -1, null, null, 255, 0, false);
        /**
         * Scale and opacity both track progress, e.g. 0.5 gives scale 0.5 and opacity round(127.5)
         * = 128. fadeOut mirrors this from full size down to zero.
         */
        public static Sample fadeIn(double raw) { double value = Math.clamp(raw, 0.0, 1.0); return new Sample(0, 0, 0, 0, 0, 0, value, value, value, -1, null, null, (int) Math.round(255 * value), 0, false); }
        public static Sample fadeOut(double raw) { double value = 1.0 - Math.clamp(raw, 0.0, 1.0); return new Sample(0, 0, 0, 0, 0, 0, value, value, value, -1, null, null, (int) Math.round(255 * value), 0, false); }
        public static Sample scale(double originX, double originY, double originZ, double targetX, double targetY, double targetZ, double raw) {
            double value = Math.clamp(raw, 0.0, 1.0);
            // A zero component means unset and becomes 1, so from (0,0,0) to (2,0,0) at 0.5 scales
            // x by 1.5 and leaves y and z at 1.
            double fromX = originX == 0 ? 1 : originX, fromY = originY == 0 ? 1 : originY, fromZ = originZ == 0 ? 1 : originZ;
            double toX = targetX == 0 ? 1 : targetX, toY = targetY == 0 ? 1 : targetY, toZ = targetZ == 0 ? 1 : targetZ;
            return new Sample(0, 0, 0, 0, 0, 0, lerp(fromX, toX, value), lerp(fromY, toY, value), lerp(fromZ, toZ, value), -1, null, null, 255, 0, false);
        }
        /**
         * Moves and rotations add and scales multiply, brightness, color and gradient end take the
         * later value when it is set, and opacity keeps the lower value. The rainbow flag stays on
         * once any sample sets it.
         */
        public Sample combine(Sample next) {
            return new Sample(moveX + next.moveX, moveY + next.moveY, moveZ + next.moveZ, rotateX + next.rotateX, rotateY + next.rotateY, rotateZ + next.rotateZ,
                    scaleX * next.scaleX, scaleY * next.scaleY, scaleZ * next.scaleZ, next.brightness >= 0 ? next.brightness : brightness,
                    next.color != null ? next.color : color, next.gradientEnd != null ? next.gradientEnd : gradientEnd, Math.min(opacity, next.opacity), next.rainbow ? next.rainbowPhase : rainbowPhase, rainbow || next.rainbow);
        }
        /**
         * Joins all fifteen fields in order, so two samples share a signature only when every
         * field matches.
         */
        public String signature() {
            return moveX + "," + moveY + "," + moveZ + "," + rotateX + "," + rotateY + "," + rotateZ + "," + scaleX + "," + scaleY + "," + scaleZ + "," + brightness + "," + color + "," + gradientEnd + "," + opacity + "," + rainbowPhase + "," + rainbow;
        }
    }

    private static double progress(long tick, int duration, boolean repeat, String name) {
        long safeTick = Math.max(0L, tick);
        // Repeating animations wrap with modulo and the rest stop at 1. With duration 20 and tick
        // 25, repeat gives 0.25 and non-repeat gives 1.0. duration must be positive; every caller
        // here passes at least 1.
        double raw = repeat ? (safeTick % duration) / (double) duration : Math.min(1.0, safeTick / (double) duration);
        Easing easing;
        try { easing = Easing.valueOf(name.trim().toUpperCase(Locale.ROOT).replace('-', '_')); }
        catch (RuntimeException ignored) { easing = Easing.LINEAR; }
        return switch (easing) {
            case LINEAR -> raw;
            case EASE_IN -> raw * raw;
            case EASE_OUT -> 1 - (1 - raw) * (1 - raw);
            // At raw 0.75 this gives 1 - 0.5² / 2 = 0.875.
            case EASE_IN_OUT -> raw < 0.5 ? 2 * raw * raw : 1 - Math.pow(-2 * raw + 2, 2) / 2;
            case SINE -> (1 - Math.cos(Math.PI * raw)) / 2;
        };
    }

    public static double progressAt(long tick, int duration, boolean repeat, String name) {
        // Public entry point that clamps the duration to at least 1 so callers cannot divide by
        // zero.
        return progress(tick, Math.max(1, duration), repeat, name);
    }

    static String resolveFrame(List<String> frames, long tick, int durationTicks, boolean repeat, boolean enabled) {
        if (frames == null || frames.isEmpty()) return "";
        // A failing condition freezes the animation on its first frame.
        if (!enabled) return frames.getFirst();
        long duration = Math.max(1, durationTicks);
        long adjustedTick = Math.max(0L, tick);
        // A finished non-repeating animation holds its last frame.
        if (!repeat && adjustedTick >= duration) return frames.getLast();
        long phase = repeat ? adjustedTick % duration : adjustedTick;
        // Frames are spread evenly over the duration, e.g. 4 frames, duration 20, tick 13 give 13
        // * 4 / 20 = 2, the third frame. The clamp below keeps the index in range.
        long index = phase * frames.size() / duration;
        index = Math.min(index, frames.size() - 1L);
        return frames.get((int) index);
    }

    private static double lerp(double a, double b, double t) { return a + (b - a) * t; }

    private static String interpolateHex(String from, String to, double factor) {
        try {
            // Each channel is interpolated on its own, e.g. #FF0000 to #00FFFF at 0.5 gives 128
            // per channel, #808080.
            Color c1 = parseHex(from), c2 = parseHex(to);
            int r = (int) Math.round(lerp(c1.getRed(), c2.getRed(), factor));
            int g = (int) Math.round(lerp(c1.getGreen(), c2.getGreen(), factor));
            int b = (int) Math.round(lerp(c1.getBlue(), c2.getBlue(), factor));
            return String.format(Locale.ROOT, "#%02X%02X%02X", r, g, b);
        } catch (RuntimeException ignored) {
            // If either color cannot be parsed, the value snaps to the start color before the
            // midpoint and to the end color from the midpoint on.
            return factor < 0.5 ? from : to;
        }
    }

    private static Color parseHex(String hex) {
        // Every '#' is stripped, then exactly six hex digits are required; a bad digit throws
        // NumberFormatException, which interpolateHex catches.
        String clean = hex == null ? "" : hex.trim().replace("#", "");
        if (clean.length() != 6) throw new IllegalArgumentException("Expected RGB hex");
        return Color.fromRGB(Integer.parseInt(clean.substring(0, 2), 16), Integer.parseInt(clean.substring(2, 4), 16), Integer.parseInt(clean.substring(4, 6), 16));
    }
}
