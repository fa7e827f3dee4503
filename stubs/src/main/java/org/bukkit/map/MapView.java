// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.map;

import java.util.List;

public interface MapView {
    int getId();

    List<MapRenderer> getRenderers();

    void addRenderer(MapRenderer renderer);

    boolean removeRenderer(MapRenderer renderer);

    void setTrackingPosition(boolean trackingPosition);

    void setUnlimitedTracking(boolean unlimited);

    void setLocked(boolean locked);
}
