// STAND-IN: a map of the host: its renderers draw on one 128x128 canvas that keeps its pixels.
package host;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

public final class HostMap implements MapView, MapCanvas {
    private final int id;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();
    private final byte[] pixels = new byte[128 * 128];

    HostMap(int id) {
        this.id = id;
    }

    void render(Player player) {
        for (MapRenderer renderer : renderers) renderer.render(this, this, player);
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    @Override
    public void addRenderer(MapRenderer renderer) {
        // Unlike Bukkit's map view, this adds a renderer that is already listed again and never
        // calls the renderer's initialize.
        renderers.add(renderer);
    }

    @Override
    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /**
     * This and the next two setters drop their argument, while Bukkit's map view stores these
     * settings.
     */
    @Override
    public void setTrackingPosition(boolean trackingPosition) {
    }

    @Override
    public void setUnlimitedTracking(boolean unlimited) {
    }

    @Override
    public void setLocked(boolean locked) {
    }

    @Override
    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    @Override
    public byte getPixel(int x, int y) {
        return x >= 0 && y >= 0 && x < 128 && y < 128 ? pixels[y * 128 + x] : 0;
    }
}
