package org.bralevan.axodisplay.util;

import java.util.Locale;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bralevan.axodisplay.hook.MiniPlaceholdersHook;
import org.bukkit.entity.Player;
import org.bukkit.entity.TextDisplay;

/**
 * Turns configured text into components: MiniMessage plus the legacy codes that placeholder
 * output and ColorUtil carry ({@code &a}, {@code §l}, {@code &#RRGGBB}, {@code §x§R§R§G§G§B§B}).
 */
public final class TextUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    /** Bukkit's sendMessage reads hex colours as §x§R§R§G§G§B§B. */
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.builder()
            .character(LegacyComponentSerializer.SECTION_CHAR)
            .hexColors()
            .useUnusualXRepeatedCharacterHexFormat()
            .build();
    private static final Pattern LEGACY_CODE = Pattern.compile(
            "[&§](?:#([0-9a-fA-F]{6})|[xX]((?:[&§][0-9a-fA-F]){6})|([0-9a-fA-Fk-oK-OrR]))");
    private static final String COLOR_CODES = "0123456789abcdef";
    private static final String[] COLOR_TAGS = {
        "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
        "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    private static final String FORMAT_CODES = "klmno";
    private static final String[] FORMAT_TAGS = {
        "obfuscated", "bold", "strikethrough", "underlined", "italic"
    };

    private TextUtil() {}

    public static Component parse(String text) {
        return parse(text, null, UnaryOperator.identity());
    }

    /**
     * @param player audience for MiniPlaceholders' placeholders; may be null
     */
    public static Component parse(String text, Player player) {
        return parse(text, player, UnaryOperator.identity());
    }

    /**
     * MiniPlaceholders parses first when it is present; otherwise plain MiniMessage does, with the
     * resolver that {@code resolverOperator} builds. Markup that cannot be parsed gives the text
     * as it is, unstyled.
     */
    public static Component parse(String text, Player player, UnaryOperator<TagResolver> resolverOperator) {
        if (text == null || text.isEmpty()) return Component.empty();
        UnaryOperator<TagResolver> operator = resolverOperator == null ? UnaryOperator.identity() : resolverOperator;
        String markup = legacyToMiniMessage(text);
        try {
            Component component = MiniPlaceholdersHook.parse(MINI_MESSAGE, markup, player, operator);
            if (component != null) return component;
            return MINI_MESSAGE.deserialize(markup, operator.apply(TagResolver.empty()));
        } catch (RuntimeException failure) {
            return Component.text(text);
        }
    }

    /**
     * §-coded text, hex colours included, for sendMessage.
     */
    public static String toLegacy(Component component) {
        return component == null ? "" : LEGACY.serialize(component);
    }

    public static void setDisplayText(TextDisplay display, Component component) {
        display.text(component);
    }

    /**
     * Rewrites legacy codes as MiniMessage tags. As in legacy text, a colour code or &r ends the
     * decorations that earlier codes turned on.
     */
    private static String legacyToMiniMessage(String text) {
        if (text.indexOf('&') < 0 && text.indexOf('§') < 0) return text;
        Matcher matcher = LEGACY_CODE.matcher(text);
        StringBuilder out = new StringBuilder(text.length() + 16);
        StringBuilder openDecorations = new StringBuilder();
        int cursor = 0;
        while (matcher.find()) {
            out.append(text, cursor, matcher.start());
            cursor = matcher.end();
            String color = null;
            if (matcher.group(1) != null) {
                color = "#" + matcher.group(1);
            } else if (matcher.group(2) != null) {
                // "§x§f§f§0§0§0§0": every second character is a hex digit.
                StringBuilder hex = new StringBuilder("#");
                for (int i = 1; i < matcher.group(2).length(); i += 2) hex.append(matcher.group(2).charAt(i));
                color = hex.toString();
            } else {
                char code = Character.toLowerCase(matcher.group(3).charAt(0));
                int format = FORMAT_CODES.indexOf(code);
                if (format >= 0) {
                    out.append('<').append(FORMAT_TAGS[format]).append('>');
                    openDecorations.append("<!").append(FORMAT_TAGS[format]).append('>');
                    continue;
                }
                if (code == 'r') {
                    out.append("<reset>");
                    openDecorations.setLength(0);
                    continue;
                }
                color = COLOR_TAGS[COLOR_CODES.indexOf(code)];
            }
            out.append(openDecorations).append('<').append(color.toLowerCase(Locale.ROOT)).append('>');
            openDecorations.setLength(0);
        }
        return out.append(text, cursor, text.length()).toString();
    }
}
