/*
 * Expands %...% tokens through a caller-supplied parser and recursively expands the text each
 * token returns. The static resolve builds a fresh instance per call, so the memo map and the
 * expansion counter are shared across all recursion levels of one input but never between calls.
 * resolveText walks the matches, substitutes each resolved value and keeps the raw token whenever
 * a guard trips.
 */
package org.bralevan.axodisplay.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resuelve patrones {@code %...%} con guardas de recursión y tamaño.
 *
 * <p>Evita recursión infinita, limita la profundidad y el número de expansiones y deja
 * intacto cualquier token que no resuelva. Además, captura los errores del parser sin
 * propagarlos y limita la longitud de la salida.</p>
 */
public final class PlaceholderResolver {

    /**
     * A token is a percent sign, a name without percent, whitespace or underscore, then optionally
     * an underscore and any text without percent or line breaks, then a percent sign;
     * %player_name% matches, %a b% does not.
     */
    public static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%[^%\\s_]+(?:_[^%\\r\\n]*)?%");
    private static final int MAX_DEPTH = 8;
    private static final int MAX_EXPANSIONS = 256;
    private static final int MAX_OUTPUT_LENGTH = 65_536;

    private final Function<String, String> parser;
    private final BiConsumer<String, Throwable> onFailure;
    private final Map<String, String> values = new HashMap<>();
    /**
     * Counts every match at every depth, so the limit of 256 covers the whole expansion tree.
     */
    private int expansions;

    private PlaceholderResolver(Function<String, String> parser, BiConsumer<String, Throwable> onFailure) {
        this.parser = parser;
        this.onFailure = onFailure;
    }

    public static String resolve(String input, Function<String, String> parser, BiConsumer<String, Throwable> onFailure) {
        if (input == null || input.isEmpty()) return "";
        return new PlaceholderResolver(parser, onFailure).resolveText(input, 0, new HashSet<>());
    }

    private String resolveText(String input, int depth, Set<String> active) {
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(input);
        StringBuilder out = new StringBuilder(input.length());
        int last = 0;
        while (matcher.find()) {
            // Once the limit is passed the loop stops and the final append copies this match and
            // the rest of the input unchanged.
            if (++expansions > MAX_EXPANSIONS) break;

            String token = matcher.group();
            String replacement = token;
            // active holds the tokens on the current expansion path, so a cycle such as %a% → %b%
            // → %a% leaves the repeated token literal; from depth 8 on, tokens are also left
            // literal.
            if (depth < MAX_DEPTH && active.add(token)) {
                String value = values.computeIfAbsent(token, this::parseSafely);
                // A value equal to the token, which is also what a null result or a parser failure
                // produces, is kept without recursing.
                replacement = value.equals(token) ? token : resolveText(value, depth + 1, active);
                active.remove(token);
            }
            long projectedLength = (long) out.length()
                + (matcher.start() - last)
                + replacement.length()
                + (input.length() - matcher.end());
            // The limit is the larger of the input length and 65,536, so an input longer than that
            // is still copied; only a replacement that would push past the limit is swapped back
            // for its token.
            if (projectedLength > Math.max(input.length(), MAX_OUTPUT_LENGTH)) replacement = token;
            out.append(input, last, matcher.start()).append(replacement);
            last = matcher.end();
        }
        return out.append(input, last, input.length()).toString();
    }

    private String parseSafely(String token) {
        try {
            String value = parser.apply(token);
            return value == null ? token : value;
        } catch (RuntimeException | LinkageError error) {
            onFailure.accept(token, error);
            return token;
        }
    }
}
