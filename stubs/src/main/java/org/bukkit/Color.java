// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit;

/** An RGB colour. */
public final class Color {
    public static final Color WHITE = fromRGB(255, 255, 255);
    public static final Color RED = fromRGB(255, 0, 0);
    public static final Color MAROON = fromRGB(128, 0, 0);
    public static final Color YELLOW = fromRGB(255, 255, 0);
    public static final Color GREEN = fromRGB(0, 128, 0);
    public static final Color AQUA = fromRGB(0, 255, 255);
    public static final Color BLUE = fromRGB(0, 0, 255);
    public static final Color PURPLE = fromRGB(128, 0, 128);
    public static final Color ORANGE = fromRGB(255, 165, 0);

    private final int rgb;

    private Color(int rgb) {
        this.rgb = rgb;
    }

    public static Color fromRGB(int red, int green, int blue) {
        // Paper throws for a component outside 0 to 255; this stub masks it to its low eight bits.
        return new Color((red & 0xFF) << 16 | (green & 0xFF) << 8 | (blue & 0xFF));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color c && c.rgb == rgb;
    }

    @Override
    public int hashCode() {
        return rgb;
    }
}
