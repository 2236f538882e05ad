// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit;

import org.bukkit.block.data.BlockData;

/** Blocks and items. Only blocks are solid; only full opaque blocks occlude. */
public enum Material {
    AIR(false, false), STONE(true, true), CYAN_STAINED_GLASS(true, false),
    BOW, CROSSBOW, BLAZE_ROD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, IRON_AXE, DIAMOND_PICKAXE,
    MACE, TRIDENT, IRON_SPEAR, DIAMOND_BOOTS;

    private final boolean solid;
    private final boolean occluding;

    Material() {
        this(false, false);
    }

    Material(boolean solid, boolean occluding) {
        this.solid = solid;
        this.occluding = occluding;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isOccluding() {
        return occluding;
    }

    public BlockData createBlockData() {
        return () -> this;
    }
}
