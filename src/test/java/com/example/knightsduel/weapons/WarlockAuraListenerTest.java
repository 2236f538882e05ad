/*
 * Runs a WARLOCK aura player at level 7 with an IRON-tier blaze rod wand through console lines and
 * checks each spell's hits and effects, the mark-then-drain of the second, the third's 12-block
 * reach, per-spell cooldowns, and the lockout after all three are cast.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class WarlockAuraListenerTest extends ArenaTest {

    private void warlock() {
        // The console's give keeps wand_tier=IRON in the rod's data as a string.
        run("join alice", "command alice aura WARLOCK 7", "give alice BLAZE_ROD knightsduel:wand_tier=IRON");
    }

    @Test
    void darkPulseRaysHitAndBlind() {
        warlock();
        run("mob bob 0 0 6", "swap alice");
        assertEquals("🌑 Dark Pulse unleashed!", lastTold("alice"));
        // Bob 6 blocks ahead loses at least 5 health.
        assertTrue(health("bob") <= 15.0);
        assertEquals(0, effect("bob", PotionEffectType.BLINDNESS));
        assertEquals(1, effect("bob", PotionEffectType.WEAKNESS));
        assertEquals(Material.BLAZE_ROD, holding("alice"));
    }

    @Test
    void leechingShotMarksThenDrains() {
        warlock();
        run("mob bob 0 0 6");
        cycle("alice", 1);
        run("swap alice");
        assertEquals("🎯 Target marked with Leeching Shot! Cast again to drain.", lastTold("alice"));
        assertEquals(0, effect("bob", PotionEffectType.GLOWING));
        run("swap alice");
        // Five hearts are 10 health: bob goes from 20 to 10, the glow from the mark ends, and
        // alice gains absorption.
        assertEquals("💀 Leech successful! Stole 5 hearts from target.", lastTold("alice"));
        assertEquals(10.0, health("bob"));
        assertEquals(-1, effect("bob", PotionEffectType.GLOWING));
        assertEquals(3, effect("alice", PotionEffectType.ABSORPTION));
    }

    @Test
    void aMarkingShotThatMissesSaysSo() {
        warlock();
        cycle("alice", 1);
        run("swap alice");
        assertEquals("❌ Marking shot missed!", lastTold("alice"));
    }

    @Test
    void thunderingTrailReachesTwelveBlocksAndNoFarther() {
        warlock();
        run("mob bob 0 0 12", "mob carol 0 0 20");
        cycle("alice", 2);
        // Bob at 12 blocks is hurt within 25 ticks, while carol at 20 is not.
        run("swap alice", "tick 25");
        assertTrue(health("bob") < 20.0);
        assertEquals(0, effect("bob", PotionEffectType.BLINDNESS));
        assertEquals(20.0, health("carol"));
    }

    @Test
    void aSpellOnItsCooldownSaysSoAndCostsNothing() {
        warlock();
        run("swap alice", "swap alice");
        assertTrue(lastTold("alice").startsWith("⏳ Dark Pulse is on cooldown for "), lastTold("alice"));
        // Only the first cast's 10% is taken.
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void castingAllThreeLeavesTheWarlockDefenseless() {
        warlock();
        castAllThree("alice");
        assertTrue(told("alice").stream().anyMatch(m -> m.startsWith("⚠️ Rotation Exhausted! You are left defenseless for ")));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Defenseless! Spells locked out for "), lastTold("alice"));
        // Three casts at 10% leave 0.7, and the locked-out swap takes nothing more.
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }
}
