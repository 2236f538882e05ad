/*
 * Checks AuraProfile directly against a player's data container. It covers the defaults for a
 * fresh player, a stored type name that no longer exists, colour by type, consumeGauge taking all
 * or nothing, rounding over repeated costs, and clamping to 0..1.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class AuraProfileTest extends ArenaTest {

    @Test
    void aPlayerWithoutAnAuraHasNoTypeLevelZeroAFullGaugeAndWhite() {
        run("join alice");
        AuraProfile profile = new AuraProfile(player("alice"));
        assertNull(profile.getAuraType());
        assertEquals(0, profile.getLevel());
        assertEquals(1.0f, profile.getGauge());
        assertEquals(Color.WHITE, profile.getAuraColor());
    }

    @Test
    void anUnknownStoredTypeReadsAsNone() {
        run("join alice", "command alice aura MAGE 7");
        // Writes a name that is not an AuraType under the profile's own key, so valueOf fails
        // inside getAuraType and it returns null, with white as the colour.
        player("alice").getPersistentDataContainer()
                .set(NamespacedKey.fromString("knightsduel:aura_type"), PersistentDataType.STRING, "PIRATE");
        assertNull(new AuraProfile(player("alice")).getAuraType());
        assertEquals(Color.WHITE, new AuraProfile(player("alice")).getAuraColor());
    }

    @Test
    void theColourFollowsTheType() {
        run("join alice", "command alice aura VIKING 7");
        assertEquals(Color.MAROON, new AuraProfile(player("alice")).getAuraColor());
    }

    @Test
    void consumeTakesTheAmountOnlyWhenTheGaugeHoldsIt() {
        run("join alice", "command alice aura MAGE 7");
        AuraProfile profile = new AuraProfile(player("alice"));
        assertTrue(profile.consumeGauge(0.75f));
        assertEquals(0.25f, gauge("alice"), 1e-6);
        // 0.25 < 0.3, so the call refuses and the gauge stays at 0.25.
        assertFalse(profile.consumeGauge(0.3f));
        assertEquals(0.25f, gauge("alice"), 1e-6);
    }

    @Test
    void aFullGaugePaysForTenTenthsAndTwoThirtyFivesLeaveThirty() {
        run("join alice", "command alice aura SWORD_AURA 7");
        AuraProfile profile = new AuraProfile(player("alice"));
        // Each setGauge rounds to a thousandth, so ten 0.10 steps reach exactly 0.0 instead of
        // leaving a float sliver under 0.10 on the tenth cast; the eleventh then fails.
        for (int i = 0; i < 10; i++) assertTrue(profile.consumeGauge(0.10f), "cast " + (i + 1));
        assertFalse(profile.consumeGauge(0.10f));
        profile.setGauge(1.0f);
        // 1.0 → 0.65 → 0.30; the last 0.30 cast passes only because the stored 0.3f, after
        // rounding, equals the literal.
        assertTrue(profile.consumeGauge(0.35f));
        assertTrue(profile.consumeGauge(0.35f));
        assertTrue(profile.consumeGauge(0.30f));
    }

    @Test
    void theGaugeStaysWithinZeroAndOne() {
        run("join alice");
        AuraProfile profile = new AuraProfile(player("alice"));
        // 1.6 clamps to 1.0 and -0.4 clamps to 0.0.
        profile.setGauge(1.6f);
        assertEquals(1.0f, profile.getGauge());
        profile.setGauge(-0.4f);
        assertEquals(0.0f, profile.getGauge());
    }
}
