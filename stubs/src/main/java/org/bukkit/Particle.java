// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit;

public enum Particle {
    BLOCK, CAMPFIRE_SIGNAL_SMOKE, CHERRY_LEAVES, CLOUD, CRIT, DAMAGE_INDICATOR, DUST, ELECTRIC_SPARK,
    ENCHANT, END_ROD, EXPLOSION, EXPLOSION_EMITTER, FIREWORK, FLAME, FLASH, GUST, HAPPY_VILLAGER, SMOKE,
    SNOWFLAKE, SONIC_BOOM, SOUL, SOUL_FIRE_FLAME, SQUID_INK, SWEEP_ATTACK;

    /** The data of a DUST particle: its colour and size. */
    public static class DustOptions {
        private final Color color;
        private final float size;

        public DustOptions(Color color, float size) {
            this.color = color;
            this.size = size;
        }
    }
}
