/*
 * Exercises the Freestyle sword, a diamond sword tagged with blade meta. Its swap moves are
 * Phantom Flurry, Vampiric Slash one cycle step on, and Strong Slash two steps on. Casting all
 * three exhausts the combo and locks the moves out, and a sword without the meta is ignored.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class FreestyleAuraListenerTest extends ArenaTest {

    private void fighter() {
        run("join alice", "command alice aura FREESTYLE 7", "give alice DIAMOND_SWORD knightsduel:blade=1");
    }

    @Test
    void phantomFlurryStrikesThreeTimesThenHastes() {
        fighter();
        run("mob bob 0 0 2", "swap alice", "tick 10");
        // Three strikes take bob from 20 to 9.5, 3.5 each, after which alice gains haste.
        assertEquals(9.5, health("bob"));
        assertEquals(1, effect("alice", PotionEffectType.HASTE));
        assertEquals("💨 Attack speed accelerated!", lastTold("alice"));
        assertEquals(Material.DIAMOND_SWORD, holding("alice"));
    }

    @Test
    void vampiricSlashHealsOnAHitAndAMissStillCosts() {
        fighter();
        player("alice").setHealth(10);
        cycle("alice", 1);
        run("swap alice");
        // With no one ahead the slash misses but still costs 0.1.
        assertEquals("❌ No target hit for Vampiric Slash!", lastTold("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        run("mob bob 0 0 2", "swap alice");
        assertEquals(13.0, health("bob"));
        // A hit for 7 heals alice by half of that, from 10 to 13.5.
        assertEquals(13.5, health("alice"));
    }

    @Test
    void strongSlashWaveHitsAlongItsPath() {
        fighter();
        run("mob bob 0 0 5");
        cycle("alice", 2);
        run("swap alice", "tick 30");
        // The fourth message alice receives is the slash announcement. The wave kills bob 5 blocks
        // out within 30 ticks.
        assertEquals("💥 Strong Slash!", told("alice").get(3));
        assertTrue(server.world.named("bob").isDead());
    }

    @Test
    void castingAllThreeLocksTheMovesOutWithoutCost() {
        fighter();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Combo Rotation Exhausted! You are defenseless for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Exhausted! Freestyle moves locked out for "), lastTold("alice"));
        // The three casts spent 0.3 between them, and the locked-out swap costs nothing.
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void aSwordWithoutMetaLeavesTheSwapAlone() {
        run("join alice", "command alice aura FREESTYLE 7", "give alice DIAMOND_SWORD", "mob bob 0 0 2", "swap alice", "tick 10");
        // Without the meta the sword is swapped out and bob is untouched.
        assertEquals(Material.AIR, holding("alice"));
        assertEquals(20.0, health("bob"));
    }
}
