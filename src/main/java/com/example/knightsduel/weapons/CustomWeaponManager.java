package com.example.knightsduel.weapons;

import org.bukkit.NamespacedKey;

/**
 * The data-container keys that make an item a custom weapon; each holds the weapon's tier as a
 * string, e.g. an iron wand on a server:
 * /give @p blaze_rod[custom_data={PublicBukkitValues:{"knightsduel:wand_tier":"IRON"}}]
 */
public class CustomWeaponManager {

    public static final NamespacedKey KEY_WAND_TIER = NamespacedKey.fromString("knightsduel:wand_tier");
    public static final NamespacedKey KEY_DAGGER_TIER = NamespacedKey.fromString("knightsduel:dagger_tier");
    public static final NamespacedKey KEY_GREATSWORD_TIER = NamespacedKey.fromString("knightsduel:greatsword_tier");
}
