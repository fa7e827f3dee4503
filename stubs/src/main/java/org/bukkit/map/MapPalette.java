// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.map;

import java.awt.Color;

/** Two of the map palette's entries (index = base color * 4 + shade): white and black. */
public final class MapPalette {
    private static final Color[] colors = new Color[128];

    static {
        colors[34] = new Color(255, 255, 255); // SNOW, full shade
        colors[118] = new Color(25, 25, 25);   // COLOR_BLACK, full shade
    }

    private MapPalette() {
    }

    /** The palette index nearest to the color; 0 (transparent) for a transparent color. */
    @Deprecated
    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) return 0;
        int best = 0;
        double bestDistance = Double.MAX_VALUE;
        // Opaque colors give only 34 or 118 here, unlike Bukkit's full palette.
        for (int i = 0; i < colors.length; i++) {
            if (colors[i] == null) continue;
            double d = Math.pow(color.getRed() - colors[i].getRed(), 2) + Math.pow(color.getGreen() - colors[i].getGreen(), 2)
                    + Math.pow(color.getBlue() - colors[i].getBlue(), 2);
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return (byte) best;
    }
}
