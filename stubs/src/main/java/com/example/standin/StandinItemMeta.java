// Stand-in for Paper's server: an item's meta.
package com.example.standin;

import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;

/**
 * Holds only a data container and custom model data, not Bukkit's name, lore or enchantments.
 */
public class StandinItemMeta implements ItemMeta {
    private StandinDataContainer data = new StandinDataContainer();
    private Integer customModelData;

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public boolean hasCustomModelData() {
        return customModelData != null;
    }

    @Override
    public void setCustomModelData(Integer data) {
        customModelData = data;
    }

    public StandinItemMeta copy() {
        StandinItemMeta copy = new StandinItemMeta();
        copy.data = data.copy();
        copy.customModelData = customModelData;
        return copy;
    }

    @Override
    public String toString() {
        return data + (customModelData == null ? "" : " model " + customModelData);
    }
}
