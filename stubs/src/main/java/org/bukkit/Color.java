// Stand-in for Bukkit's org.bukkit.Color: an immutable ARGB colour; only the members AxoDisplay calls.
package org.bukkit;

/**
 * Components are held to 0..255 as in Bukkit, but the error messages differ, and toString gives
 * #AARRGGBB rather than Bukkit's Color:[argb0x...] form.
 */
public final class Color {
    public static final Color WHITE = fromRGB(0xFFFFFF);

    private final int alpha;
    private final int red;
    private final int green;
    private final int blue;

    private Color(int alpha, int red, int green, int blue) {
        check("alpha", alpha);
        check("red", red);
        check("green", green);
        check("blue", blue);
        this.alpha = alpha;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    private static void check(String name, int value) {
        if (value < 0 || value > 255) throw new IllegalArgumentException(name + " fuera de 0..255: " + value);
    }

    public static Color fromARGB(int alpha, int red, int green, int blue) {
        return new Color(alpha, red, green, blue);
    }

    public static Color fromARGB(int argb) {
        return new Color(argb >>> 24, (argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF);
    }

    public static Color fromRGB(int red, int green, int blue) {
        return new Color(255, red, green, blue);
    }

    /** Rejects values with bits above the 24 RGB bits, as Bukkit does. */
    public static Color fromRGB(int rgb) {
        if ((rgb >> 24) != 0) throw new IllegalArgumentException("RGB fuera de rango: " + Integer.toHexString(rgb));
        return fromRGB((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public int getAlpha() { return alpha; }

    public int getRed() { return red; }

    public int getGreen() { return green; }

    public int getBlue() { return blue; }

    public int asARGB() { return (alpha << 24) | (red << 16) | (green << 8) | blue; }

    public int asRGB() { return (red << 16) | (green << 8) | blue; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color other && other.asARGB() == asARGB();
    }

    @Override
    public int hashCode() { return asARGB(); }

    /** #AARRGGBB. */
    @Override
    public String toString() { return String.format("#%08X", asARGB()); }
}
