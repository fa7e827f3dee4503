// STAND-IN: item meta as the host's item factory makes it; map items keep their map id here.
package host;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.inventory.meta.ItemMeta;

public final class HostItemMeta implements ItemMeta, Serializable {
    private Integer mapId;

    public boolean hasMapId() {
        return mapId != null;
    }

    public int getMapId() {
        return mapId == null ? -1 : mapId;
    }

    public void setMapId(int id) {
        mapId = id;
    }

    @Override
    public HostItemMeta clone() {
        try {
            return (HostItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality checks only the map id, where Bukkit's meta also compares name, lore and
        // enchantments.
        return o instanceof HostItemMeta && Objects.equals(mapId, ((HostItemMeta) o).mapId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mapId);
    }

    @Override
    public String toString() {
        return mapId == null ? "meta" : "map #" + mapId;
    }
}
