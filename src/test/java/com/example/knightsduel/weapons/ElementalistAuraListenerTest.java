/*
 * Exercises the Elementalist wand moves fired by hand swap. Icebound Vortex strikes where the gaze
 * meets the ground, a charged fire volley sits one cycle step on, and a wind vortex two steps on.
 * Each cast costs 0.1 of the gauge and keeps the wand in hand. Casting all three exhausts the
 * rotation and locks spells out at no further cost, and a gauge under 10% refuses the cast.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ElementalistAuraListenerTest extends ArenaTest {

    private void elementalist() {
        run("join alice", "command alice aura ELEMENTALIST 7", "give alice BLAZE_ROD knightsduel:wand_tier=IRON");
    }

    @Test
    void iceboundVortexPullsAndChillsAroundWhereTheGazeMeetsTheGround() {
        elementalist();
        // looking 10 degrees down, the gaze meets the ground about 9.2 blocks out
        run("look alice 0 10", "mob bob 0 0 7", "mob carol 0 0 20", "swap alice", "tick 1");
        assertEquals(Material.BLAZE_ROD, holding("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        assertEquals(3, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(1, effect("bob", PotionEffectType.WEAKNESS));
        // In one tick bob at 7 is drawn 0.35 toward the centre near 9.2. carol at 20 is outside
        // the pull and is not slowed.
        assertEquals(7.35, server.world.named("bob").getLocation().getZ(), 1e-9);
        assertEquals(-1, effect("carol", PotionEffectType.SLOWNESS));
    }

    @Test
    void fireVolleyStripsFireResistanceThenBurnsWithTheBeam() {
        elementalist();
        run("mob bob 0 0 5");
        ((LivingEntity) server.world.named("bob")).addPotionEffect(new PotionEffect(PotionEffectType.FIRE_RESISTANCE, 600, 0));
        cycle("alice", 1);
        run("swap alice");
        assertEquals("🔥 Charging Soulfire Energy...", lastTold("alice"));
        // Fire resistance is stripped as soon as the charge begins, before any beam damage.
        assertEquals(-1, effect("bob", PotionEffectType.FIRE_RESISTANCE));
        run("tick 21");
        assertEquals("🔥 Soulfire Beam Unleashed!", lastTold("alice"));
        // After 21 ticks the beam is announced but has not yet burned bob.
        assertEquals(20.0, health("bob"));
        run("tick 1");
        // The next tick burns 2 and slows him.
        assertEquals(18.0, health("bob"));
        assertEquals(1, effect("bob", PotionEffectType.SLOWNESS));
        run("tick 5");
        // Another 2 lands within the following five ticks, so the beam keeps burning while it
        // lasts.
        assertEquals(16.0, health("bob"));
    }

    @Test
    void windVortexGathersThenLaunchesEnemiesSkyward() {
        elementalist();
        run("mob bob 0 0 5");
        cycle("alice", 2);
        run("swap alice", "tick 1");
        assertEquals("🌪️ Summoning Wind Vortex...", lastTold("alice"));
        // The first tick gathers bob 0.4 toward alice, from 5 to 4.6.
        assertEquals(4.6, server.world.named("bob").getLocation().getZ(), 1e-9);
        run("tick 19");
        // Twenty ticks in, he is still unhurt; the eruption comes on the 21st.
        assertEquals(20.0, health("bob"));
        run("tick 1");
        assertEquals("💨 Wind Vortex Eruption! Enemies launched skyward!", lastTold("alice"));
        assertEquals(14.0, health("bob"));
        assertEquals(0, effect("bob", PotionEffectType.SLOW_FALLING));
        // The eruption deals 6 and lifts bob to 1.45, with slow falling.
        assertEquals(1.45, server.world.named("bob").getLocation().getY(), 1e-9);
    }

    @Test
    void castingAllThreeLocksTheSpellsOutWithoutCost() {
        elementalist();
        castAllThree("alice");
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! You are left defenseless for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Defenseless! Spells locked out for "), lastTold("alice"));
        // Three casts at 0.1 each leave 0.7, and the locked-out swap costs nothing.
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(Material.BLAZE_ROD, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCastButKeepsTheWand() {
        elementalist();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("mob bob 0 0 7", "look alice 0 10", "swap alice", "tick 1");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        // The refused cast costs nothing, and bob, inside the vortex area, stays unslowed.
        assertEquals(0.05f, gauge("alice"), 1e-6);
        assertEquals(-1, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(Material.BLAZE_ROD, holding("alice"));
    }
}
