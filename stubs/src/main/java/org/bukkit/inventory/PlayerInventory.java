// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.inventory;

public interface PlayerInventory {
    /** The main-hand item; AIR when the hand is empty. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);

    ItemStack getItemInOffHand();

    /** Boots, leggings, chestplate and helmet, null where nothing is worn. */
    ItemStack[] getArmorContents();
}
