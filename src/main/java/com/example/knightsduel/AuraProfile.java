package com.example.knightsduel;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * A player's aura: type, level and gauge, kept in the player's own data container, so every
 * listener that builds a profile for the same player sees the same values.
 */
public class AuraProfile {

    private static final NamespacedKey KEY_TYPE = NamespacedKey.fromString("knightsduel:aura_type");
    private static final NamespacedKey KEY_LEVEL = NamespacedKey.fromString("knightsduel:aura_level");
    private static final NamespacedKey KEY_GAUGE = NamespacedKey.fromString("knightsduel:aura_gauge");

    public enum AuraType {
        AURABOW(Color.AQUA),
        ELVENBOW(Color.GREEN),
        MARKSMAN(Color.AQUA),
        GUNNER(Color.ORANGE),
        VOIDER(Color.ORANGE),
        TIDAL(Color.AQUA),
        BERSERKER(Color.RED),
        VIKING(Color.MAROON),
        WARLOCK(Color.PURPLE),
        MAGE(Color.AQUA),
        ELEMENTALIST(Color.fromRGB(150, 220, 255)),
        ASSASIN(Color.RED),
        STORM(Color.YELLOW),
        AXEAURA(Color.ORANGE),
        SPEAR(Color.YELLOW),
        LANCER(Color.BLUE),
        WARRIOR(Color.RED),
        SWORD_AURA(Color.AQUA),
        FREESTYLE(Color.WHITE);

        private final Color color;

        AuraType(Color color) {
            this.color = color;
        }
    }

    private final PersistentDataContainer data;

    public AuraProfile(Player player) {
        this.data = player.getPersistentDataContainer();
    }

    /** Null when the player has no aura or a stored name that is no longer a type. */
    public AuraType getAuraType() {
        String name = data.get(KEY_TYPE, PersistentDataType.STRING);
        if (name == null) return null;
        try {
            return AuraType.valueOf(name);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    public void setAuraType(AuraType type) {
        data.set(KEY_TYPE, PersistentDataType.STRING, type.name());
    }

    public int getLevel() {
        Integer level = data.get(KEY_LEVEL, PersistentDataType.INTEGER);
        return level != null ? level : 0;
    }

    public void setLevel(int level) {
        data.set(KEY_LEVEL, PersistentDataType.INTEGER, level);
    }

    /** The gauge as a fraction from 0 to 1; full when nothing is stored yet. */
    public float getGauge() {
        Float gauge = data.get(KEY_GAUGE, PersistentDataType.FLOAT);
        return gauge != null ? gauge : 1.0f;
    }

    /** Kept within 0 and 1, rounded to a thousandth so that float subtraction can't leave it a hair under a cost. */
    public void setGauge(float gauge) {
        data.set(KEY_GAUGE, PersistentDataType.FLOAT, Math.round(Math.max(0.0f, Math.min(1.0f, gauge)) * 1000) / 1000f);
    }

    /** Takes the amount and returns true, or returns false and takes nothing when the gauge is short. */
    public boolean consumeGauge(float amount) {
        float gauge = getGauge();
        if (gauge < amount) return false;
        setGauge(gauge - amount);
        return true;
    }

    /** The colour of the aura type, white for a player without one. */
    public Color getAuraColor() {
        AuraType type = getAuraType();
        return type != null ? type.color : Color.WHITE;
    }
}
