/*
 * Exercises the SPEAR spells cast on the swap key, picked with cycle(..): Skystrike Vault, Phalanx
 * Shockwave and Gungnir's Charge. The spear stays in hand on a cast or a gauge refusal. Casting
 * all three in a row locks the spells out, and cycling needs level 7 while casting does not.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class SpearAbilitiesTest extends ArenaTest {

    private void spearman() {
        run("join alice", "command alice aura SPEAR 7", "give alice IRON_SPEAR");
    }

    @Test
    void skystrikeVaultLeapsAndSlamsWhereThePlayerLands() {
        spearman();
        // alice lands at about z = 9.5 on the 34th tick
        run("mob bob 0 0 9.5", "mob carol 0 0 -2", "swap alice");
        assertEquals("🚀 SKYSTRIKE VAULT!", lastTold("alice"));
        // The vault launches alice 1.3 up and 0.9 forward and costs 10%.
        assertEquals(1.3, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(0.9, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(Material.IRON_SPEAR, holding("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        run("tick 30");
        // Nothing has landed by tick 30, while she is still airborne.
        assertEquals(20.0, health("bob"));
        run("tick 10");
        // The landing slam kills bob and throws him 0.6 up; carol, 2 blocks behind the start, is
        // spared.
        assertTrue(server.world.named("bob").isDead());
        assertEquals(0.6, server.world.named("bob").getVelocity().getY(), 1e-9);
        assertEquals(20.0, health("carol"));
    }

    @Test
    void phalanxShockwaveLaunchesAndCallsLightningOnSurvivorsOnly() {
        spearman();
        run("mob bob 0 0 3 30", "mob carol 0 0 5");
        cycle("alice", 1);
        run("swap alice");
        assertEquals("⚡ PHALANX SHOCKWAVE!", lastTold("alice"));
        // The shockwave deals 20: bob with 30 health keeps 10 and is launched 1.3 up with Slow
        // Falling 2, carol at 20 dies, and alice lunges 1.35 forward.
        assertEquals(10.0, health("bob"));
        assertTrue(server.world.named("carol").isDead());
        assertEquals(1.3, server.world.named("bob").getVelocity().getY(), 1e-9);
        assertEquals(2, effect("bob", PotionEffectType.SLOW_FALLING));
        assertEquals(1.35, player("alice").getVelocity().getZ(), 1e-9);
        run("tick 7");
        // Lightning strikes on tick 8 and not before, once, since only bob survived.
        assertFalse(output().contains("lightning"));
        run("tick 1");
        assertEquals(1, output().split("lightning at").length - 1);
        // The bolt takes 5 more from bob.
        assertEquals(5.0, health("bob"));
    }

    @Test
    void gungnirsChargeEmpowersTheCasterAndWeakensEveryoneAround() {
        spearman();
        run("mob bob 0 0 25", "mob carol 0 0 40");
        cycle("alice", 2);
        run("swap alice");
        assertEquals("👁️ GUNGNIR'S CHARGE!", lastTold("alice"));
        // Alice gets Blindness 0, Speed 20, Resistance 4 and Strength 4.
        assertEquals(0, effect("alice", PotionEffectType.BLINDNESS));
        assertEquals(20, effect("alice", PotionEffectType.SPEED));
        assertEquals(4, effect("alice", PotionEffectType.RESISTANCE));
        assertEquals(4, effect("alice", PotionEffectType.STRENGTH));
        // Bob, 25 blocks away, glows at 0 and is weakened and slowed at 2; carol at 40 reports -1
        // for glowing, so she is out of reach.
        assertEquals(0, effect("bob", PotionEffectType.GLOWING));
        assertEquals(2, effect("bob", PotionEffectType.WEAKNESS));
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(-1, effect("carol", PotionEffectType.GLOWING));
    }

    @Test
    void castingAllThreeLocksTheSpellsOutWithoutCost() {
        spearman();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! Weapon overloaded for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Combat Exhaustion! Spells locked out for "), lastTold("alice"));
        // The locked-out swap costs nothing, leaving the 0.7 the three casts left, and the spear
        // stays in hand.
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_SPEAR, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCastButKeepsTheSpear() {
        spearman();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("swap alice");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        // At 0.05 the 10% vault is refused: the gauge is kept and there is no upward velocity.
        assertEquals(0.05f, gauge("alice"), 1e-6);
        assertEquals(0.0, player("alice").getVelocity().getY());
        assertEquals(Material.IRON_SPEAR, holding("alice"));
    }

    @Test
    void cyclingNeedsLevelSevenWhileCastingDoesNot() {
        run("join alice", "command alice aura SPEAR 6", "give alice IRON_SPEAR");
        cycle("alice", 1);
        // A level 6 spearman cannot cycle, yet the swap still casts the default Skystrike Vault.
        assertEquals("❌ Your aura level must be at least 7 to cycle spells!", lastTold("alice"));
        run("swap alice");
        assertEquals("🚀 SKYSTRIKE VAULT!", lastTold("alice"));
    }

    @Test
    void anotherAuraLeavesTheSwapAlone() {
        run("join alice", "command alice aura MAGE 7", "give alice IRON_SPEAR", "swap alice");
        // Under MAGE the swap goes through and the gauge stays full.
        assertEquals(Material.AIR, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
    }
}
