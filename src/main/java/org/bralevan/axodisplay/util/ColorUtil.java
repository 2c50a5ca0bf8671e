/*
 * Turns a colour string into a Bukkit Color with an alpha channel, or returns a default supplied
 * by the caller. parseColor trims and lower-cases the input and strips wrapper syntax through
 * unwrapColor. It then tries, in order, the named-colour switch, the rgb()/rgba() pattern and
 * #-prefixed hex. Most names, six-digit hex and rgb without a fourth value get alpha 120; each
 * entry of COLOR_NAMES is an English case of that switch.
 */
package org.bralevan.axodisplay.util;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Color;

/**
 * Util para parsing de nombres de colores, RGB y hex.
 */
public class ColorUtil {

    /**
     * RGB/RGBA acepta:
     * - rgb(255,128,64) / rgba(255,128,64,0.5) / rgb(255,128,64,128)
     * - alpha 0..1 en formato decimal o 0..255 en formato entero
     */
    private static final Pattern RGB_PATTERN = Pattern.compile(
        "(?i)rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})(?:\\s*,\\s*([0-9.]+))?\\s*\\)"
    );

    /**
     * The Spanish aliases and "none" that parseColor also accepts are not in this list.
     */
    public static final List<String> COLOR_NAMES = List.of(
        "transparent",
        "black",
        "dark_black",
        "red",
        "dark_red",
        "green",
        "dark_green",
        "blue",
        "dark_blue",
        "yellow",
        "gold",
        "purple",
        "pink",
        "cyan",
        "white",
        "gray",
        "dark_gray"
    );

    /**
     * Parsea un color desde un string (nombre, rgb/rgba o hex).
     * 
     * @param input Nombre del color, rgb/rgba o hex (#RRGGBB o #AARRGGBB)
     * @param defaultColor Color por defecto si no se puede parsear
     * La mayoría de colores por nombre usan alpha 120; los hex de 6 dígitos también; 8 dígitos usan alpha explícito.
     * @return Color parseado o defaultColor si falla
     */
    public static Color parseColor(String input, Color defaultColor) {
        if (input == null || input.trim().isEmpty()) {
            return defaultColor;
        }

        // Locale.ROOT makes names, the rgb prefix and hex digits case-insensitive whatever the
        // default locale is.
        input = input.trim().toLowerCase(Locale.ROOT);
        input = unwrapColor(input);

        switch (input) {
            case "transparent", "transparente", "none":
                // Fully transparent; the black variants use alpha 80 and 180 instead of the 120
                // used by the other names.
                return Color.fromARGB(0, 0, 0, 0);
            case "black", "negro":
                return Color.fromARGB(80, 0, 0, 0);
            case "dark_black":
                return Color.fromARGB(180, 0, 0, 0);
            case "red", "rojo":
                return Color.fromARGB(120, 255, 0, 0);
            case "dark_red":
                return Color.fromARGB(120, 139, 0, 0);
            case "green", "verde":
                return Color.fromARGB(120, 0, 255, 0);
            case "dark_green":
                return Color.fromARGB(120, 0, 100, 0);
            case "blue", "azul":
                return Color.fromARGB(120, 0, 102, 255);
            case "dark_blue":
                return Color.fromARGB(120, 0, 0, 139);
            case "yellow", "amarillo":
                return Color.fromARGB(120, 255, 255, 0);
            case "gold", "dorado":
                return Color.fromARGB(120, 255, 170, 0);
            case "purple", "morado", "purpura":
                return Color.fromARGB(120, 128, 0, 128);
            case "pink", "rosado", "rosa":
                return Color.fromARGB(120, 255, 105, 180);
            case "cyan":
                return Color.fromARGB(120, 0, 255, 255);
            case "white", "blanco":
                return Color.fromARGB(120, 255, 255, 255);
            case "gray", "gris":
                return Color.fromARGB(120, 128, 128, 128);
            case "dark_gray":
                return Color.fromARGB(120, 64, 64, 64);
        }

        Matcher rgbMatcher = RGB_PATTERN.matcher(input);
        // matches() needs the whole string to fit, so trailing text sends the input on to the hex
        // check and then to the default.
        if (rgbMatcher.matches()) {
            try {
                int red = Integer.parseInt(rgbMatcher.group(1));
                int green = Integer.parseInt(rgbMatcher.group(2));
                int blue = Integer.parseInt(rgbMatcher.group(3));
                // The pattern allows up to three digits, so values 256 to 999 reach this range
                // check; for example rgb(300,0,0) returns the default.
                if (!isChannel(red) || !isChannel(green) || !isChannel(blue)) return defaultColor;
                // For example rgba(255,0,0,0.5) gives alpha round(127.5) = 128, and
                // rgb(255,0,0,128) gives 128 directly.
                int alpha = parseAlpha(rgbMatcher.group(4), 120);
                return Color.fromARGB(alpha, red, green, blue);
            } catch (IllegalArgumentException ex) {
                return defaultColor;
            }
        }

        if (input.startsWith("#")) {
            try {
                String hex = input.substring(1);
                // Eight digits are read as AARRGGBB; for example #80ff0000 gives alpha 128 and red
                // 255.
                if (hex.length() == 8) {
                    int a = Integer.parseInt(hex.substring(0, 2), 16);
                    int r = Integer.parseInt(hex.substring(2, 4), 16);
                    int g = Integer.parseInt(hex.substring(4, 6), 16);
                    int b = Integer.parseInt(hex.substring(6, 8), 16);
                    return Color.fromARGB(a, r, g, b);
                }
                // Any other length, such as the three-digit #fff, returns the default.
                if (hex.length() != 6) return defaultColor;
                int r = Integer.parseInt(hex.substring(0, 2), 16);
                int g = Integer.parseInt(hex.substring(2, 4), 16);
                int b = Integer.parseInt(hex.substring(4, 6), 16);
                return Color.fromARGB(120, r, g, b);
            } catch (NumberFormatException e) {
                return defaultColor;
            }
        }

        return defaultColor;
    }

    /**
     * Strips one layer of tag syntax, then one legacy prefix: <color:red> becomes red, <#ff0000>
     * and &#ff0000 become #ff0000, &{#ff0000} becomes #ff0000, and 0xff0000 becomes #ff0000.
     */
    private static String unwrapColor(String input) {
        String color = input;
        if (color.startsWith("<color:") && color.endsWith(">")) {
            color = color.substring(7, color.length() - 1);
        } else if (color.startsWith("<") && color.endsWith(">")) {
            color = color.substring(1, color.length() - 1);
        }
        if (color.startsWith("&#") || color.startsWith("§#")) {
            color = color.substring(1);
        } else if ((color.startsWith("&{#") || color.startsWith("§{#")) && color.endsWith("}")) {
            color = color.substring(2, color.length() - 1);
        } else if (color.startsWith("0x")) {
            color = "#" + color.substring(2);
        }
        return color;
    }

    private static int parseAlpha(String rawAlpha, int fallback) {
        if (rawAlpha == null) return fallback;
        double parsed = Double.parseDouble(rawAlpha);
        // A value in 0..1 written with a decimal point is a fraction scaled to 255, so 1.0 gives
        // 255 while 1 gives alpha 1; other values are rounded and must lie in 0..255, so 128.4
        // gives 128.
        if (parsed >= 0 && parsed <= 1 && rawAlpha.contains(".")) return (int) Math.round(parsed * 255);
        int value = (int) Math.round(parsed);
        // parseColor catches this and returns its default.
        if (!isChannel(value)) throw new IllegalArgumentException("Alpha fuera de rango");
        return value;
    }

    private static boolean isChannel(int value) {
        return value >= 0 && value <= 255;
    }
}
