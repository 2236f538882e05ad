// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.enchantments;

public abstract class Enchantment {
    public static final Enchantment FEATHER_FALLING = new Enchantment() { };
}
