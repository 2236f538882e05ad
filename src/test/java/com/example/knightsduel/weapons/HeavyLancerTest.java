/*
 * Exercises the Lancer spear. Its swap moves are Spiraling Vortex, the Gáe Bolg thrust one cycle
 * step on, and Gugnir's Rage two steps on. Rage turns the next hit into 60% of the target's
 * health, and a rage that lands nothing within 200 ticks is punished; a recast is judged only by
 * its own timer. Each cast costs 0.1, three casts in a row lock spells out, and cycling needs
 * level 7 while casting the first spell does not.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class HeavyLancerTest extends ArenaTest {

    private void lancer() {
        run("join alice", "command alice aura LANCER 7", "give alice IRON_SPEAR");
    }

    @Test
    void spiralingVortexPullsInAndCutsEveryPulse() {
        lancer();
        run("mob bob 0 0 3", "swap alice");
        assertEquals("🌀 SPIRALING VORTEX", lastTold("alice"));
        assertEquals(Material.IRON_SPEAR, holding("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        run("tick 1");
        // Each pulse cuts 3 and draws bob in 0.4, from 3 to 2.6. The 35 further ticks of pulses
        // kill him.
        assertEquals(17.0, health("bob"));
        assertEquals(2.6, server.world.named("bob").getLocation().getZ(), 1e-9);
        run("tick 35");
        assertTrue(server.world.named("bob").isDead());
    }

    @Test
    void gaeBolgThrustImpalesOneTargetThenBlasts() {
        lancer();
        run("mob bob 0 0 5", "mob carol 0 0 7");
        cycle("alice", 1);
        run("swap alice");
        // The thrust carries alice forward at 2.8 along z.
        assertEquals(2.8, player("alice").getVelocity().getZ(), 1e-9);
        run("tick 2");
        assertEquals("🎯 Target impaled by Gáe Bolg!", lastTold("alice"));
        // Two ticks in, bob at 5 is impaled and slowed.
        assertEquals(5, effect("bob", PotionEffectType.SLOWNESS));
        run("tick 20");
        assertEquals(6.0, health("bob"));
        // The blast 20 ticks later takes bob to 6. carol, just behind him at 7, is neither hit nor
        // slowed, so only one target is impaled.
        assertEquals(20.0, health("carol"));
        assertEquals(-1, effect("carol", PotionEffectType.SLOWNESS));
    }

    @Test
    void gugnirsRageTurnsTheNextHitIntoSixtyPercentOfHealth() {
        lancer();
        run("mob bob 0 0 1");
        server.world.named("bob").setHealth(15);
        cycle("alice", 2);
        run("swap alice");
        assertEquals(99, effect("alice", PotionEffectType.SPEED));
        run("attack alice bob");
        // bob at 15 loses 60%, which is 9, leaving 6.
        assertEquals(6.0, health("bob"));
        assertEquals("⚡ Gugnir's Rage successfully landed, removing 60% of the target's health!", lastTold("alice"));
        run("attack alice bob", "tick 200");
        // The rage is spent on the first hit. The second hit is an ordinary 1, and after 200 ticks
        // alice gets no penalty slowness.
        assertEquals(5.0, health("bob"));
        assertEquals(-1, effect("alice", PotionEffectType.SLOWNESS));
    }

    @Test
    void gugnirsRageWithoutAHitIsPunishedAfterTenSeconds() {
        lancer();
        cycle("alice", 2);
        run("swap alice", "tick 199");
        // At 199 ticks the penalty has not come yet; it arrives on tick 200.
        assertEquals(-1, effect("alice", PotionEffectType.BLINDNESS));
        run("tick 1");
        assertEquals("❌ You failed to land a hit during Gugnir's Rage! Heavy penalties applied.", lastTold("alice"));
        assertEquals(9, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(0, effect("alice", PotionEffectType.BLINDNESS));
        // The penalty also removes the rage's speed.
        assertEquals(-1, effect("alice", PotionEffectType.SPEED));
    }

    @Test
    void aRecastRageIsJudgedByItsOwnTimer() {
        lancer();
        run("mob bob 0 0 1 100");
        cycle("alice", 2);
        // The first rage lands at once. The recast comes 100 ticks later, and 100 more reach the
        // first cast's 200-tick mark, which must not punish the second rage.
        run("swap alice", "attack alice bob", "tick 100", "swap alice", "tick 100");
        assertEquals(-1, effect("alice", PotionEffectType.BLINDNESS));
        run("attack alice bob");
        // The recast rage is still live and lands here.
        assertEquals("⚡ Gugnir's Rage successfully landed, removing 60% of the target's health!", lastTold("alice"));
    }

    @Test
    void castingAllThreeLocksTheSpellsOutWithoutCost() {
        lancer();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! Weapon overloaded for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Combat Exhaustion! Spells locked out for "), lastTold("alice"));
        // Three casts at 0.1 each leave 0.7, and the locked swap costs nothing.
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void aShortGaugeRefusesTheCastButKeepsTheSpear() {
        lancer();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("mob bob 0 0 3", "swap alice", "tick 1");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        assertEquals(0.05f, gauge("alice"), 1e-6);
        // The refused vortex deals no pulse.
        assertEquals(20.0, health("bob"));
        assertEquals(Material.IRON_SPEAR, holding("alice"));
    }

    @Test
    void cyclingNeedsLevelSeven() {
        run("join alice", "command alice aura LANCER 6", "give alice IRON_SPEAR");
        cycle("alice", 1);
        assertEquals("❌ Your aura level must be at least 7 to cycle spells!", lastTold("alice"));
        run("swap alice");
        // Below level 7 the first spell still casts; only cycling is refused.
        assertEquals("🌀 SPIRALING VORTEX", lastTold("alice"));
    }
}
