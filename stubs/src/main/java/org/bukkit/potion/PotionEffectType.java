// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.potion;

public abstract class PotionEffectType {
    public static final PotionEffectType BLINDNESS = new PotionEffectType() {
        @Override
        public String toString() {
            return "BLINDNESS";
        }
    };
}
