/*
 * Exercises the SWORD_AURA spells on the swap key, picked with cycle(..): Rage Burst, Aura Slash
 * and Aura Burst. It also covers the duel rule for hitting players, the lockout after all three,
 * and the dust trail. A sword without item meta, or another aura, leaves the swap as a plain hand
 * swap.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class SwordAuraTest extends ArenaTest {

    /** alice: SWORD_AURA level 7 with a sword that has meta; the mob bob 3 blocks ahead. */
    private void swordsman() {
        run("join alice", "command alice aura SWORD_AURA 7", "give alice DIAMOND_SWORD knightsduel:blade=1", "mob bob 0 0 3");
    }

    @Test
    void rageBurstOnFKeepsTheSwordInHand() {
        swordsman();
        run("swap alice");
        assertEquals("🔥 RAGE BURST", lastTold("alice"));
        // Rage Burst gives Strength 4 and Speed 2, keeps the sword in hand and costs 10%.
        assertEquals(4, effect("alice", PotionEffectType.STRENGTH));
        assertEquals(2, effect("alice", PotionEffectType.SPEED));
        assertEquals(Material.DIAMOND_SWORD, holding("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void auraSlashLungesAndCutsAhead() {
        swordsman();
        cycle("alice", 1);
        run("swap alice");
        assertEquals("title: Aura Slash", told("alice").get(1));
        // Aura Slash lunges alice 2.5 forward and takes bob, 3 blocks ahead, from 20 to 0.
        assertEquals(0.0, health("bob"));
        assertEquals(2.5, player("alice").getVelocity().getZ(), 1e-9);
    }

    @Test
    void auraBurstHitsAndThrowsUpEverythingAround() {
        swordsman();
        run("mob carol 0 0 -4");
        cycle("alice", 2);
        run("swap alice");
        // Aura Burst deals 16 alike to bob ahead and to carol 4 blocks behind, throws carol 2.0
        // up, slows bob at 1 and gives alice Resistance 3.
        assertEquals(4.0, health("bob"));
        assertEquals(4.0, health("carol"));
        assertEquals(2.0, server.world.named("carol").getVelocity().getY());
        assertEquals(1, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(3, effect("alice", PotionEffectType.RESISTANCE));
    }

    @Test
    void auraSlashHitsAPlayerOnlyWhenBothOrNeitherDuel() {
        run("join alice", "command alice aura SWORD_AURA 7", "give alice DIAMOND_SWORD knightsduel:blade=1",
                "join bob 0 0 3", "join carol 0 0 7", "command alice duel carol");
        cycle("alice", 1);
        run("swap alice");
        // alice duels carol, so bob, in no duel, is skipped while carol is cut down.
        assertEquals(20.0, health("bob"));
        assertEquals(0.0, health("carol"));
        run("command alice duel end", "swap alice");
        // With the duel over neither is dueling, and bob is hit.
        assertEquals(0.0, health("bob"));
    }

    @Test
    void castingAllThreeLocksTheSpellsOutWithoutCost() {
        swordsman();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! Weapon overloaded for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Combat Exhaustion! Spells locked out for "), lastTold("alice"));
        // The locked-out swap spends nothing; 0.7 is what the three casts left.
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void aShortGaugeRefusesTheCast() {
        swordsman();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("swap alice");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        // At 0.05 the 10% Rage Burst is refused and no Strength is given.
        assertEquals(-1, effect("alice", PotionEffectType.STRENGTH));
    }

    @Test
    void aSwordWithoutMetaOrAnotherAuraLeavesTheSwapAlone() {
        run("join alice", "command alice aura SWORD_AURA 7", "give alice DIAMOND_SWORD", "swap alice");
        // A sword without meta lets the swap through.
        assertEquals(Material.AIR, holding("alice"));
        run("command alice aura VIKING 7", "give alice DIAMOND_SWORD knightsduel:blade=1", "swap alice");
        // Under VIKING the swap also goes through, moving the meta sword to the off hand, and no
        // Rage Burst fires.
        assertTrue(player("alice").getInventory().getItemInOffHand().hasItemMeta());
        assertEquals(-1, effect("alice", PotionEffectType.STRENGTH));
    }

    @Test
    void cyclingNeedsLevelSeven() {
        run("join alice", "command alice aura SWORD_AURA 6", "give alice DIAMOND_SWORD knightsduel:blade=1");
        cycle("alice", 1);
        run("swap alice");
        // At level 6 the cycle is ignored, so the swap still casts Rage Burst.
        assertEquals("🔥 RAGE BURST", lastTold("alice"));
    }

    @Test
    void theTrailFollowsSwordAuraPlayers() {
        run("join alice", "join bob", "command alice aura SWORD_AURA 7", "command bob aura MAGE 7", "tick 4");
        // Four ticks with one SWORD_AURA player and one MAGE player leave a dust count of four.
        assertEquals(4, server.world.particles.get(Particle.DUST));
    }
}
