// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.map;

public interface MapCanvas {
    void setPixel(int x, int y, byte color);

    byte getPixel(int x, int y);
}
