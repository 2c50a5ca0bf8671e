/*
 * Holds the per-display render clock and caches: it decides on each tick whether content and
 * animation work is due, and memoizes placeholder values, static text fragments, condition
 * results, MiniMessage tag resolutions and parsed components. A content run increments revision
 * and clears the placeholder, condition and tag caches. Static fragments and components survive
 * until a forced run, except that components parsed with dynamic tags are dropped once per
 * revision. Each cache is an access-ordered LinkedHashMap holding at most MAX_CACHED_VALUES
 * entries. Ticks start at Long.MIN_VALUE, meaning never run, so the first begin is always due.
 */
package org.bralevan.axodisplay.display;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.Context;
import net.kyori.adventure.text.minimessage.tag.Inserting;
import net.kyori.adventure.text.minimessage.tag.PreProcess;
import net.kyori.adventure.text.minimessage.tag.Tag;
import net.kyori.adventure.text.minimessage.tag.resolver.ArgumentQueue;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bralevan.axodisplay.util.PlaceholderResolver;

final class RenderCadence {
    /**
     * The cap applies to each of the five maps, so cachedValues can report at most 5 × 256 = 1280
     * entries.
     */
    static final int MAX_CACHED_VALUES = 256;

    private long contentTick = Long.MIN_VALUE;
    private long animationTick = Long.MIN_VALUE;
    private long revision;
    private final Map<String, String> placeholders = boundedMap();
    private final Map<String, String> staticText = boundedMap();
    private final Map<String, Object> conditions = boundedMap();
    private final Map<String, Tag> miniPlaceholders = boundedMap();
    private final Map<String, Component> components = boundedMap();
    private long componentRevision = Long.MIN_VALUE;
    /**
     * Always an immutable copy, so values passed in by a caller cannot change behind the cache.
     */
    private Map<String, Object> viewerValues = Map.of();

    record Due(boolean content, boolean animation) {
        boolean any() {
            return content || animation;
        }
    }

    /**
     * For example, with contentTick 100 and interval 20, tick 119 is not due and tick 120 is. Only
     * a forced run also clears static text and components.
     */
    Due begin(long tick, int contentInterval, int animationInterval, boolean force) {
        boolean content = force || elapsed(contentTick, tick, contentInterval);
        boolean animation = force || elapsed(animationTick, tick, animationInterval);
        if (content) {
            contentTick = tick;
            revision++;
            placeholders.clear();
            conditions.clear();
            miniPlaceholders.clear();
            if (force) {
                staticText.clear();
                components.clear();
            }
        }
        if (animation) {
            animationTick = tick;
        }
        return new Due(content, animation);
    }

    /**
     * Returns the earlier of the two next due ticks. With content due at 120 and animation at 115,
     * it returns 115. A side that never ran gives Long.MIN_VALUE, and an interval of
     * Integer.MAX_VALUE contributes Long.MAX_VALUE.
     */
    long nextTick(int contentInterval, int animationInterval) {
        return Math.min(next(contentTick, contentInterval),
                next(animationTick, animationInterval));
    }

    boolean contentDue(long tick, int interval) {
        return elapsed(contentTick, tick, interval);
    }

    Component component(String text, boolean dynamicTags,
                        Function<String, Component> parser) {
        // Components built with dynamic tags are cleared once per revision, at the first dynamic
        // request of that revision; static ones persist across revisions.
        if (dynamicTags && componentRevision != revision) {
            components.clear();
            componentRevision = revision;
        }
        // The text itself is the key, so identical text is parsed once per revision when it uses
        // dynamic tags and kept across revisions otherwise.
        return components.computeIfAbsent(text, parser);
    }

    /**
     * Null or empty input returns "" without calling the parser. Text without a match is cached
     * whole in staticText. Otherwise, text with one match in the middle becomes three pieces: the
     * prefix and suffix come from staticText, and the match comes from placeholders, which are
     * re-resolved on each content run.
     */
    String parse(String input, Function<String, String> parser) {
        if (input == null || input.isEmpty()) {
            return "";
        }
        Matcher matcher = PlaceholderResolver.PLACEHOLDER_PATTERN.matcher(input);
        if (!matcher.find()) {
            return staticText.computeIfAbsent(input, parser);
        }

        StringBuilder rendered = new StringBuilder(input.length());
        int cursor = 0;
        do {
            String literal = input.substring(cursor, matcher.start());
            if (!literal.isEmpty()) {
                rendered.append(staticText.computeIfAbsent(literal, parser));
            }
            rendered.append(placeholders.computeIfAbsent(matcher.group(), parser));
            cursor = matcher.end();
        } while (matcher.find());
        String literal = input.substring(cursor);
        if (!literal.isEmpty()) {
            rendered.append(staticText.computeIfAbsent(literal, parser));
        }
        return rendered.toString();
    }

    Function<String, Object> resolver(Function<String, Object> delegate) {
        return key -> {
            // containsKey is used instead of computeIfAbsent so that a null result is cached too.
            // A null is then not re-evaluated until the next content run or viewer change.
            if (!conditions.containsKey(key)) {
                conditions.put(key, delegate.apply(key));
            }
            return conditions.get(key);
        };
    }

    TagResolver miniResolver(TagResolver delegate) {
        return new TagResolver() {
            @Override
            public boolean has(String name) {
                return delegate.has(name);
            }

            @Override
            public Tag resolve(String name, ArgumentQueue arguments, Context context) {
                if (!delegate.has(name)) return null;
                // Builds the cache key from the tag name plus each argument as '|length:value'.
                // The length prefix keeps argument boundaries unambiguous: name t with the single
                // argument ab gives "t|2:ab".
                StringBuilder key = new StringBuilder(name);
                while (arguments.hasNext()) {
                    String value = arguments.pop().value();
                    key.append('|').append(value.length())
                            .append(':').append(value);
                }
                // The argument queue is rewound so the delegate reads the arguments from the start
                // after the signature pass.
                arguments.reset();
                String signature = key.toString();
                if (miniPlaceholders.containsKey(signature)) {
                    return miniPlaceholders.get(signature);
                }
                Tag resolved = delegate.resolve(name, arguments, context);
                // Inserting and pre-process results are rewrapped with the Tag factory methods and
                // cached. A null result is cached as null. Any other kind of tag is not cached and
                // is resolved again on each request.
                if (resolved instanceof Inserting inserting) {
                    resolved = inserting.allowsChildren()
                            ? Tag.inserting(inserting.value())
                            : Tag.selfClosingInserting(inserting.value());
                    miniPlaceholders.put(signature, resolved);
                } else if (resolved instanceof PreProcess preProcess) {
                    resolved = Tag.preProcessParsed(preProcess.value());
                    miniPlaceholders.put(signature, resolved);
                } else if (resolved == null) {
                    miniPlaceholders.put(signature, null);
                }
                return resolved;
            }
        };
    }

    Map<String, Object> viewerValues() {
        return viewerValues;
    }

    long revision() {
        return revision;
    }

    /**
     * Conditions are dropped so they are evaluated again against the new viewer values.
     */
    void viewerValues(Map<String, Object> values) {
        viewerValues = Map.copyOf(values);
        conditions.clear();
    }

    int cachedValues() {
        return placeholders.size() + staticText.size() + conditions.size()
                + miniPlaceholders.size() + components.size();
    }

    /**
     * A run is due when it never ran, when the tick went backwards, or when at least max(1,
     * interval) ticks have passed. An interval of 0 therefore acts as 1, and Integer.MAX_VALUE
     * disables the interval except for the first run and a backwards tick.
     */
    private static boolean elapsed(long previous, long tick, int interval) {
        return previous == Long.MIN_VALUE
                || tick < previous
                || interval != Integer.MAX_VALUE
                && tick - previous >= Math.max(1, interval);
    }

    private static long next(long previous, int interval) {
        return previous == Long.MIN_VALUE ? Long.MIN_VALUE
                : interval == Integer.MAX_VALUE ? Long.MAX_VALUE
                : previous + Math.max(1, interval);
    }

    /**
     * The true flag selects access order, so each get refreshes an entry. After an insert takes
     * the map above 256 entries, the least recently used one is evicted.
     */
    private static <T> Map<String, T> boundedMap() {
        return new LinkedHashMap<String, T>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
                return size() > MAX_CACHED_VALUES;
            }
        };
    }
}
