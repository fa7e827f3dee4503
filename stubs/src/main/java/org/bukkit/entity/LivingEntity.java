// STAND-IN: Bukkit API, only the members the project and bStats call.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffectType;

public interface LivingEntity extends Entity {
    void removePotionEffect(PotionEffectType type);
}
