/*
 * Drives the MARKSMAN aura: marksman() gives alice level 7 and a crossbow. It covers Explosive
 * Artillery (40%), Gunpowder Marker with a sneak release (30% each), and Burst Barrage (50%), the
 * shared cooldown between them, a short gauge, level 6 and another aura. said() counts exact
 * messages, because some appear more than once or are also sent by another listener.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class CrossbowAuraTest extends ArenaTest {

    private void marksman() {
        run("join alice", "command alice aura MARKSMAN 7", "give alice CROSSBOW");
    }

    private long said(String text) {
        return told("alice").stream().filter(m -> m.equals(text)).count();
    }

    @Test
    void explosiveArtilleryRecoilsChargesThreeSecondsThenFiresAnExplodingBolt() {
        marksman();
        run("mob bob 0 0 5", "swap alice");
        assertEquals(1, said("💥 Explosive Artillery charging! Aiming beam active..."));
        Vector recoil = player("alice").getVelocity();
        // Recoil pushes her up 0.35 and back 1.5, against her +z facing.
        assertEquals(0.35, recoil.getY(), 1e-9);
        assertEquals(-1.5, recoil.getZ(), 1e-9);
        // Artillery costs 40%: 1.0 → 0.6.
        assertEquals(0.6f, gauge("alice"), 1e-6);
        // Not fired at tick 60 but fired at tick 61, just past three seconds at 20 ticks per
        // second.
        run("tick 60");
        assertEquals(0, said("🔥 Explosive Artillery fired!"));
        run("tick 1");
        assertEquals(1, said("🔥 Explosive Artillery fired!"));
        run("tick 100");
        assertTrue(output().contains("bob takes 10.0 damage from alice"));
        // The bolt does 10 damage to bob and explodes with power 2.5.
        assertTrue(output().contains(", power 2.5"));
    }

    @Test
    void anArtilleryBoltThatLandsCloseSparesTheMarksman() {
        marksman();
        run("look alice 0 30", "swap alice", "tick 80");
        assertTrue(output().contains(", power 2.5"));
        assertEquals(20.0, health("alice"));
    }

    @Test
    void gunpowderMarkerMarksTheHitTargetAndSneakReleasesMissilesAfterTwoAndAHalfSeconds() {
        marksman();
        run("mob bob 0 0 10 200");
        cycle("alice", 1);
        run("swap alice", "tick 5");
        // The marker bolt costs 30%: 1.0 → 0.7.
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(1, said("✨ Target locked! Press Shift (Sneak) to fire 5 Gunpowder Missiles."));
        double marked = health("bob");
        run("sneak alice");
        // Sneaking at once is refused, and the refusal costs nothing.
        assertEquals("⏳ Gunpowder Missiles on cooldown!", lastTold("alice"));
        assertEquals(0.7f, gauge("alice"), 1e-6);
        // The missile wait is measured in real time, not server ticks, so the test sleeps past 2.5
        // s.
        pause(2600);
        // The first sneak after the wait releases the missiles; the sneak 40 ticks later is
        // refused by the cooldown.
        run("unsneak alice", "sneak alice", "tick 40", "unsneak alice", "sneak alice");
        assertEquals(1, said("💥 Gunpowder Reaction triggered!"));
        assertEquals(1, said("⏳ Gunpowder Missiles on cooldown!"));
        // The release costs a further 30%: 0.7 → 0.4.
        assertEquals(0.4f, gauge("alice"), 1e-6);
        assertTrue(health("bob") < marked);
        // the missiles' blasts are the marksman's too
        assertFalse(output().lines().anyMatch(l -> l.startsWith("bob takes") && l.contains(" damage (")), output());
    }

    @Test
    void aMarkerThatHitsTheGroundLeavesNothingToRelease() {
        marksman();
        // A pitch of 30 sends the marker into the ground, so no target is locked.
        run("look alice 0 30");
        cycle("alice", 1);
        run("swap alice", "tick 5", "sneak alice");
        assertEquals(0, said("✨ Target locked! Press Shift (Sneak) to fire 5 Gunpowder Missiles."));
        assertEquals("🎯 Marker bolt fired! Shift (Sneak) to release Gunpowder Missiles!", lastTold("alice"));
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void burstBarrageHidesTheMarksmanAndHitsAroundEverySecondForTenSeconds() {
        marksman();
        run("mob bob 0 0 3");
        cycle("alice", 2);
        run("swap alice", "tick 1");
        assertEquals(0, effect("alice", PotionEffectType.BLINDNESS));
        assertEquals(0, effect("alice", PotionEffectType.INVISIBILITY));
        assertEquals(0.5f, gauge("alice"), 1e-6);
        assertEquals(10.0, health("bob"));
        assertEquals(0, effect("bob", PotionEffectType.GLOWING));
        run("tick 200");
        assertTrue(server.world.named("bob").isDead());
        assertEquals("⚠️ Frenzy ended. Exhaustion sets in (Slowness II).", lastTold("alice"));
        // After ten seconds the frenzy ends with Slowness II, amplifier 1.
        assertEquals(1, effect("alice", PotionEffectType.SLOWNESS));
    }

    @Test
    void oneAbilityPutsTheOthersOnCooldownAtNoCost() {
        marksman();
        run("swap alice");
        cycle("alice", 1);
        run("swap alice");
        assertEquals(1, said("⏳ Gunpowder Marker on cooldown!"));
        cycle("alice", 1);
        run("swap alice");
        assertEquals(1, said("⏳ Burst Barrage on cooldown!"));
        // Only the artillery was paid, 40%, so the two refused casts cost nothing.
        assertEquals(0.6f, gauge("alice"), 1e-6);
        assertEquals(Material.CROSSBOW, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesWithoutStartingTheCooldown() {
        marksman();
        // 0.35 is below the 40% artillery cost but covers the 30% marker.
        new AuraProfile(player("alice")).setGauge(0.35f);
        run("swap alice");
        assertEquals(1, said("❌ Aura Gauge empty! Requires 40%."));
        assertEquals(0.35f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        assertEquals(1, said("🎯 Marker bolt fired! Shift (Sneak) to release Gunpowder Missiles!"));
        // The refusal started no cooldown, so the marker fires at once: 0.35 - 0.30 = 0.05.
        assertEquals(0.05f, gauge("alice"), 1e-6);
    }

    @Test
    void belowLevelSevenOrWithAnotherAuraNothingIsCast() {
        run("join alice", "command alice aura MARKSMAN 6", "give alice CROSSBOW", "swap alice");
        // WeaponAbilityTemplate sends the same refusal
        assertEquals(2, said("❌ You need Aura Level 7 to use weapon abilities!"));
        // With MAGE the crossbow still casts nothing and the gauge stays full.
        run("command alice aura MAGE 7", "swap alice");
        assertFalse(told("alice").stream().anyMatch(m -> m.startsWith("💥 Explosive Artillery")));
        assertEquals(1.0f, gauge("alice"));
        assertEquals(Material.CROSSBOW, holding("alice"));
    }
}
