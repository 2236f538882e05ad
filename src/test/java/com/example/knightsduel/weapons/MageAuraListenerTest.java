/*
 * Exercises the Mage wand moves fired by hand swap: a charged Fireball, Temporal Barrier one cycle
 * step on, and Missile Barrage two steps on. Each cast costs 0.1 of the gauge and keeps the wand
 * in hand. Three casts lock spells out at no further cost, and a gauge under 10% refuses the cast.
 * The fireball's blast is read from the text that output returns.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class MageAuraListenerTest extends ArenaTest {

    private void mage() {
        run("join alice", "command alice aura MAGE 7", "give alice BLAZE_ROD knightsduel:wand_tier=IRON");
    }

    @Test
    void fireballChargesForASecondThenExplodesOnTheTargetSparingTheMageInItsRadius() {
        mage();
        run("mob bob 0 0 10", "mob carol 3 0 10", "swap alice");
        assertEquals("🔥 Charging Fireball...", lastTold("alice"));
        assertEquals(Material.BLAZE_ROD, holding("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        run("tick 20");
        // The charge lasts 20 ticks, so nothing has exploded yet; the blast comes on the 21st.
        assertFalse(output().contains("explosion"));
        run("tick 1");
        // the ray widened by 0.5 meets bob's box 9.2 blocks out, at eye height, within the radius of 16
        assertTrue(output().contains("explosion at (0.00, 1.62, 9.20), power 8.0"), output());
        assertEquals("💥 Fireball unleashed!", lastTold("alice"));
        assertTrue(server.world.named("bob").isDead());
        // carol, 3 blocks off bob, also dies in the blast. alice, within the same radius, keeps
        // full health.
        assertTrue(server.world.named("carol").isDead());
        assertEquals(20.0, health("alice"));
    }

    @Test
    void temporalBarrierCountersOnlyTheFirstHitWhichStillLands() {
        mage();
        run("join bob 0 0 2");
        cycle("alice", 1);
        run("swap alice");
        assertEquals(1, effect("alice", PotionEffectType.RESISTANCE));
        assertEquals(1, effect("alice", PotionEffectType.SPEED));
        // The first hit still lands for 1 and triggers the counter on bob.
        run("attack bob alice");
        assertEquals(19.0, health("alice"));
        assertEquals(0, effect("bob", PotionEffectType.BLINDNESS));
        assertEquals(255, effect("bob", PotionEffectType.SLOWNESS));
        // Twenty ticks later a second hit draws no new counter, and bob's blindness from the first
        // has run out.
        run("tick 20", "attack bob alice");
        assertEquals(18.0, health("alice"));
        assertEquals(-1, effect("bob", PotionEffectType.BLINDNESS));
    }

    @Test
    void missileBarrageVolleysThenCallsAnOrbitalStrikeAhead() {
        mage();
        run("mob bob 0 0 11", "mob carol 3 0 5.5");
        cycle("alice", 2);
        run("swap alice");
        // Casting slows alice.
        assertEquals(1, effect("alice", PotionEffectType.SLOWNESS));
        run("tick 1");
        assertEquals(17.0, health("bob"));
        assertEquals(1, effect("bob", PotionEffectType.SLOWNESS));
        // The first volley tick hits bob at 11 for 3 and slows him. carol, off to the side at 5.5,
        // is untouched.
        assertEquals(20.0, health("carol"));
        run("tick 60");
        assertTrue(server.world.named("bob").isDead());
        assertEquals(6.0, health("carol"));
        // After 60 more ticks bob is dead, carol has lost 14, and alice has moved back to z -1.2.
        assertEquals(-1.2, player("alice").getLocation().getZ(), 1e-9);
    }

    @Test
    void castingAllThreeLocksTheSpellsOutWithoutCost() {
        mage();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! You are left defenseless for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Defenseless! Spells locked out for "), lastTold("alice"));
        // Three casts at 0.1 each leave 0.7.
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(Material.BLAZE_ROD, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCastButKeepsTheWand() {
        mage();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("swap alice", "tick 21");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        assertEquals(0.05f, gauge("alice"), 1e-6);
        // Even after the charge time passes, nothing explodes.
        assertFalse(output().contains("explosion"));
        assertEquals(Material.BLAZE_ROD, holding("alice"));
    }
}
