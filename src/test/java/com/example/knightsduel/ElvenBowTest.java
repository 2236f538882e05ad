/*
 * Exercises the ELVENBOW aura: three bow spells cast with the swap key after cycle(..) picks one,
 * the sneak-jump backstep and the arrow trail. Each test starts from elf(), a level 7 elf holding
 * a bow with a full gauge. It then reads gauge, potion amplifiers, health and the harness output.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class ElvenBowTest extends ArenaTest {

    private void elf() {
        run("join alice", "command alice aura ELVENBOW 7", "give alice BOW");
    }

    @Test
    void lichtRegenRainsOnTheZoneTwentyBlocksAhead() {
        elf();
        run("mob bob 0 0 20 1000");
        run("swap alice");
        // Licht Regen, the default spell, takes 35%: 1.0 - 0.35 = 0.65, and slows the caster at
        // amplifier 3.
        assertEquals(0.65f, gauge("alice"), 1e-6);
        assertEquals(3, effect("alice", PotionEffectType.SLOWNESS));
        run("tick 41");
        // Nothing has landed by tick 41, so bob, given 1000 health to outlast the barrage, is
        // untouched.
        assertEquals(1000.0, health("bob"));
        // 12 waves of 12 random strikes, one every 4 ticks from tick 42
        run("tick 48");
        assertTrue(health("bob") < 1000.0);
        // Strikes leave bob with Slowness 2 and Jump Boost 200, and the caster takes no damage
        // from her own zone.
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(200, effect("bob", PotionEffectType.JUMP_BOOST));
        assertEquals(20.0, health("alice"));
    }

    @Test
    void lorettasGreatbowHitsTheFirstTargetThenBurstsAroundIt() {
        elf();
        run("mob bob 0 0 15", "mob carol 0 0 17");
        cycle("alice", 1);
        run("swap alice");
        // Index 1 of alice's messages holds the title for the newly selected spell.
        assertEquals("title: 🏹 Selected Elven Bow Ability: Loretta's Spirit Greatbow", told("alice").get(1));
        assertEquals(4, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(0.6f, gauge("alice"), 1e-6);
        run("tick 40");
        // Bob, 15 blocks ahead, takes the 28 of the arrow, while carol, 2 blocks past him, loses
        // 10 of her 20 to the burst alone.
        assertTrue(output().contains("bob takes 28.0 damage from alice"));
        assertEquals(10.0, health("carol"));
        assertEquals(20.0, health("alice"));
    }

    @Test
    void aGreatbowBurstCloseByHurtsOthersButNotTheCaster() {
        elf();
        run("mob bob 0 0 3", "mob carol 2 0 3");
        cycle("alice", 1);
        run("swap alice", "tick 40");
        assertTrue(output().contains("carol takes 10.0 damage from alice"));
        // Carol beside bob takes the 10 burst damage, and alice 3 blocks away stays at 20.
        assertEquals(20.0, health("alice"));
    }

    @Test
    void multiShotFansSevenArrowsTenDegreesApart() {
        elf();
        // carol lies 10 blocks along the outermost, 30-degree arrow
        run("mob bob 0 0 5", "mob carol 5 0 8.66");
        cycle("alice", 2);
        run("swap alice", "tick 10");
        assertEquals(0.75f, gauge("alice"), 1e-6);
        // Multi-Shot costs 25%; bob straight ahead dies and carol, on the outer arrow at 10 * sin
        // 30 = 5 and 10 * cos 30 = 8.66, drops from 20 to 8.
        assertTrue(server.world.named("bob").isDead());
        assertEquals(8.0, health("carol"));
    }

    @Test
    void backstepLeapsBackWithSlowFallingAndWaitsTenSeconds() {
        elf();
        run("sneak alice", "jump alice");
        Vector leap = player("alice").getVelocity();
        // Backstep throws alice 1.2 up and 1.8 back along -z, against her facing, with Slow
        // Falling at amplifier 0.
        assertEquals(1.2, leap.getY(), 1e-9);
        assertEquals(-1.8, leap.getZ(), 1e-9);
        assertEquals(0, effect("alice", PotionEffectType.SLOW_FALLING));
        // Eighty ticks later a sneak-jump gives only the plain 0.42 jump, so the backstep is still
        // waiting.
        run("tick 80", "jump alice");
        assertEquals(0.42, player("alice").getVelocity().getY(), 1e-9);
    }

    @Test
    void eachSpellRefusesBelowItsOwnCost() {
        elf();
        new AuraProfile(player("alice")).setGauge(0.3f);
        // At 30% the 35% and 40% spells are refused, leaving the gauge alone and the bow in the
        // main hand; Multi-Shot at 25% goes through, 0.30 - 0.25 = 0.05.
        run("swap alice");
        assertEquals("⚡ Not enough Aura Gauge! Requires 35%.", lastTold("alice"));
        cycle("alice", 1);
        run("swap alice");
        assertEquals("⚡ Not enough Aura Gauge! Requires 40%.", lastTold("alice"));
        assertEquals(0.3f, gauge("alice"), 1e-6);
        assertEquals(Material.BOW, holding("alice"));
        cycle("alice", 1);
        run("swap alice");
        assertEquals(0.05f, gauge("alice"), 1e-6);
    }

    @Test
    void belowLevelSevenNothingWorksButTheSwapIsStillHeldWhileAnotherAuraGetsItBack() {
        run("join alice", "command alice aura ELVENBOW 6", "give alice BOW");
        cycle("alice", 1);
        // Cycling already checks the level, with its own unlock message.
        assertEquals("❌ You need Aura Level 7 to unlock elven bow abilities!", lastTold("alice"));
        run("swap alice", "shoot alice", "tick 2");
        assertEquals("❌ You need Aura Level 7 to use elven bow abilities!", lastTold("alice"));
        // The refused swap keeps the bow in the main hand and the gauge full, and the shot leaves
        // no dust count at all.
        assertEquals(Material.BOW, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
        assertEquals(null, server.world.particles.get(Particle.DUST));
        // Under another aura the same swap is not held and the bow leaves the main hand.
        run("command alice aura MAGE 7", "swap alice");
        assertEquals(Material.AIR, holding("alice"));
    }

    @Test
    void theTrailFollowsEachArrowInFlight() {
        elf();
        run("shoot alice", "tick 3");
        // Three ticks of flight leave 15 dust particles behind the arrow.
        assertEquals(15, server.world.particles.get(Particle.DUST));
    }
}
