/*
 * Exercises the VOIDER mace moves on the swap key, picked with cycle(..): Grab and Dunk, Voiding
 * Tendency and Earth Shattering Strike. Each move has its own cooldown and gauge cost, and a
 * refusal for gauge starts no cooldown. Failing the level or aura check sends a message but leaves
 * the swap uncancelled.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class MaceAuraTest extends ArenaTest {

    private void voider() {
        run("join alice", "command alice aura VOIDER 7", "give alice MACE");
    }

    @Test
    void grabAndDunkLiftsTheTargetForTenTicksThenSlams() {
        voider();
        run("mob bob 0 0 2", "swap alice");
        assertEquals("🔨 GRAB AND DUNK!", lastTold("alice"));
        // A cast keeps the mace in the main hand.
        assertEquals(Material.MACE, holding("alice"));
        run("tick 10");
        assertEquals(20.0, health("bob"));
        // For the first 10 ticks bob is only lifted above y = 3, with no damage yet.
        assertTrue(server.world.named("bob").getLocation().getY() > 3);
        run("tick");
        // The slam on tick 11 deals 14 (20 to 6), slows bob at amplifier 2 and opens the window;
        // the move cost 35%.
        assertEquals(6.0, health("bob"));
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals("⚡ Dunk complete! Windburst window open!", lastTold("alice"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
    }

    @Test
    void voidingTendencyPullsInAndSlowsWhatIsAround() {
        voider();
        run("mob bob 0 0 5");
        cycle("alice", 1);
        run("swap alice");
        assertEquals("🌌 VOIDING TENDENCY!", lastTold("alice"));
        // Bob, 5 blocks ahead, takes 12, is pulled 1.5 toward alice along -z and 1.2 up, and
        // slowed at 2; the move costs 40%.
        assertEquals(8.0, health("bob"));
        assertEquals(-1.5, server.world.named("bob").getVelocity().getZ(), 1e-9);
        assertEquals(1.2, server.world.named("bob").getVelocity().getY(), 1e-9);
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(0.6f, gauge("alice"), 1e-6);
    }

    @Test
    void earthShatteringStrikeWaveHitsEachTargetOnce() {
        voider();
        run("mob bob 0 0 5");
        cycle("alice", 2);
        run("swap alice", "tick 2");
        // After 2 ticks the wave has not reached bob 5 blocks away.
        assertEquals(20.0, health("bob"));
        run("tick 20");
        assertEquals("💥 EARTH SHATTERING STRIKE!", lastTold("alice"));
        // By tick 22 bob has taken a single 18 hit (20 to 2) and been thrown past z = 6; the
        // strike costs 30%.
        assertEquals(2.0, health("bob"));
        assertTrue(server.world.named("bob").getLocation().getZ() > 6);
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void eachMoveKeepsItsOwnCooldownAndACooldownCostsNothing() {
        voider();
        run("mob bob 0 0 2", "swap alice", "swap alice");
        // The second swap right after the first is refused with a cooldown message and spends
        // nothing, so 0.65 remains.
        assertTrue(lastTold("alice").startsWith("⏳ Grab and Dunk is on cooldown ("), lastTold("alice"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        // Voiding Tendency still casts, since that cooldown belongs to Grab and Dunk only.
        assertEquals("🌌 VOIDING TENDENCY!", lastTold("alice"));
    }

    @Test
    void grabWithNobodyInRangeStillSpendsGaugeAndCooldown() {
        voider();
        run("mob bob 0 0 4", "swap alice");
        // Bob at 4 blocks is out of grab range, yet the 35% is spent and the cooldown starts.
        assertEquals("❌ No target in range to grab!", lastTold("alice"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⏳ Grab and Dunk is on cooldown ("), lastTold("alice"));
    }

    @Test
    void aShortGaugeRefusesTheMoveAndStartsNoCooldown() {
        voider();
        new AuraProfile(player("alice")).setGauge(0.39f);
        run("mob bob 0 0 5");
        cycle("alice", 1);
        run("swap alice");
        // At 0.39 the 40% move is refused and bob is untouched.
        assertEquals("⚠️ Not enough Aura Gauge for Voiding Tendency!", lastTold("alice"));
        assertEquals(20.0, health("bob"));
        assertEquals(0.39f, gauge("alice"), 1e-6);
        new AuraProfile(player("alice")).setGauge(1.0f);
        // Refilled, the same move casts at once, since the refusal started no cooldown.
        run("swap alice");
        assertEquals("🌌 VOIDING TENDENCY!", lastTold("alice"));
        assertEquals(8.0, health("bob"));
    }

    @Test
    void levelIsCheckedBeforeAuraAndNeitherBlocksTheSwap() {
        run("join alice", "command alice aura TIDAL 6", "give alice MACE", "swap alice");
        // A level 6 TIDAL player gets the level message, not the aura one, so level is checked
        // first, and the swap still takes the mace from the main hand.
        assertEquals("⚠️ Mace aura requires Level 7+", lastTold("alice"));
        assertEquals(Material.AIR, holding("alice"));
        // The first swap brings the mace back to the main hand, the refused second one sends it away again.
        run("command alice aura TIDAL 7", "give alice IRON_SWORD", "swap alice", "swap alice");
        // At level 7 the aura check refuses, and the swap again goes through.
        assertEquals("⚠️ This weapon requires the Voider aura!", lastTold("alice"));
        assertEquals(Material.IRON_SWORD, holding("alice"));
    }

    @Test
    void belowLevelSevenAVoiderCannotCycle() {
        run("join alice", "command alice aura VOIDER 6", "give alice MACE");
        cycle("alice", 1);
        // Cycling is refused below level 7.
        assertEquals("⚠️ Mace aura requires Level 7+", lastTold("alice"));
        run("command alice aura VOIDER 7", "mob bob 0 0 2", "swap alice");
        // The level 6 cycle did not move the selection, so the first swap at level 7 is still Grab
        // and Dunk.
        assertEquals("🔨 GRAB AND DUNK!", lastTold("alice"));
    }
}
