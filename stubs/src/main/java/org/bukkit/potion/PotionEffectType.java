// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.potion;

import org.bukkit.NamespacedKey;

/**
 * Each effect type here holds only a namespaced key; Bukkit's types also give a colour and whether
 * the effect is instant.
 */
public abstract class PotionEffectType {
    public static final PotionEffectType SPEED = of("speed");
    public static final PotionEffectType SLOWNESS = of("slowness");
    public static final PotionEffectType HASTE = of("haste");
    public static final PotionEffectType STRENGTH = of("strength");
    public static final PotionEffectType JUMP_BOOST = of("jump_boost");
    public static final PotionEffectType RESISTANCE = of("resistance");
    public static final PotionEffectType FIRE_RESISTANCE = of("fire_resistance");
    public static final PotionEffectType INVISIBILITY = of("invisibility");
    public static final PotionEffectType BLINDNESS = of("blindness");
    public static final PotionEffectType WEAKNESS = of("weakness");
    public static final PotionEffectType WITHER = of("wither");
    public static final PotionEffectType ABSORPTION = of("absorption");
    public static final PotionEffectType GLOWING = of("glowing");
    public static final PotionEffectType SLOW_FALLING = of("slow_falling");

    private final NamespacedKey key;

    private PotionEffectType(String key) {
        this.key = NamespacedKey.fromString(key);
    }

    private static PotionEffectType of(String key) {
        return new PotionEffectType(key) { };
    }

    public NamespacedKey getKey() {
        return key;
    }
}
