/*
 * Drives the AURABOW aura through console lines. archer() gives alice level 7 and a bow, and tests
 * place mobs ahead of her along +z. Each test picks a spell with cycle (sneak plus right-clicks),
 * casts it with swap, advances ticks, then checks health, effects, gauge, messages, log lines and
 * particle counts. It also covers refusals: a short gauge, level 6, and another aura that leaves
 * the swap alone.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.entity.Arrow;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class AuraBowTest extends ArenaTest {

    private void archer() {
        run("join alice", "command alice aura AURABOW 7", "give alice BOW");
    }

    /**
     * Counts log lines that start with "explosion at", so a test can require exactly one blast.
     */
    private long explosions() {
        return output().lines().filter(l -> l.startsWith("explosion at")).count();
    }

    @Test
    void sonicShotChargesTwoSecondsThenBeamsThroughTheLine() {
        archer();
        run("mob bob 0 0 10", "mob carol 0 0 25", "swap alice");
        // Sonic Shot takes 30% up front: 1.0 - 0.3 = 0.7.
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(2, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(Material.BOW, holding("alice"));
        // Bob is untouched after 39 ticks and hit on the 40th, two seconds at 20 ticks per second;
        // carol at z 25 behind bob is hit too, so the beam passes through.
        run("tick 39");
        assertEquals(20.0, health("bob"));
        run("tick 1");
        assertTrue(output().contains("bob takes 22.0 damage from alice"));
        assertTrue(output().contains("carol takes 22.0 damage from alice"));
    }

    @Test
    void auraBarrageVolleysForTenSecondsThenThrowsTheJavelin() {
        archer();
        run("mob bob 0 0 3", "mob carol 0 0 9");
        cycle("alice", 1);
        run("swap alice", "tick 21");
        // Index 0 is the confirmation from /aura, so index 1 is the message sent by the single
        // right-click.
        assertEquals("🏹 Selected Bow Ability: Aura Barrage", told("alice").get(1));
        // the first volley: three of the six points reach bob, 2 each
        assertEquals(14.0, health("bob"));
        // The javelin lands on tick 221 (21 + 199 + 1), killing carol at z 9 and throwing her with
        // y 1.4 and z 3.5.
        run("tick 199");
        assertEquals(20.0, health("carol"));
        run("tick 1");
        assertTrue(server.world.named("carol").isDead());
        Vector thrown = server.world.named("carol").getVelocity();
        assertEquals(1.4, thrown.getY(), 1e-9);
        assertEquals(3.5, thrown.getZ(), 1e-9);
    }

    @Test
    void windwardShotPullsAndWeakensThenExplodes() {
        archer();
        run("mob bob 0 0 10", "mob carol 0 0 14");
        cycle("alice", 2);
        run("swap alice", "shoot alice", "tick 5");
        assertEquals("🌪️ Windward Explosive Shot Armed! Fire your bow!", lastTold("alice"));
        assertEquals(1, effect("carol", PotionEffectType.WEAKNESS));
        assertTrue(server.world.named("carol").getLocation().getZ() < 14);
        run("tick 100");
        // The blast is centred on bob's spot at z 10 with power 4.0, and bob dies.
        assertTrue(output().contains("explosion at (0.00, 0.00, 10.00), power 4.0"));
        assertTrue(server.world.named("bob").isDead());
    }

    @Test
    void windwardArmingIsSpentOnTheNextShot() {
        archer();
        cycle("alice", 2);
        // The second shot is a plain arrow, so only one explosion is logged.
        run("swap alice", "shoot alice", "shoot alice", "tick 120");
        assertEquals(1, explosions());
    }

    @Test
    void aWindwardBlastCloseBySparesTheArcher() {
        archer();
        cycle("alice", 2);
        // A pitch of 30 aims at the ground close by, yet alice keeps all 20 health.
        run("look alice 0 30", "swap alice", "shoot alice", "tick 120");
        assertEquals(1, explosions());
        assertEquals(20.0, health("alice"));
    }

    @Test
    void aWindwardArrowThatHitsAgainStartsNoSecondVortex() {
        archer();
        cycle("alice", 2);
        run("swap alice");
        // shoot() returns the Arrow, so the test can fire a second hit event for that same arrow.
        Arrow arrow = player("alice").shoot();
        run("tick 20");
        // As Paper reports an arrow that a shield deflected and that then lands
        server.callEvent(new ProjectileHitEvent(arrow, null, null));
        run("tick 120");
        assertEquals(1, explosions());
    }

    @Test
    void backstepLeapsBackSlowsTheFallAndWaitsTenSeconds() {
        archer();
        // Sneak plus jump with a bow gives a backstep: y 1.2 and z -1.8, backwards from her +z
        // facing, with Slow Falling I.
        run("sneak alice", "jump alice");
        assertEquals(1.2, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(-1.8, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(0, effect("alice", PotionEffectType.SLOW_FALLING));
        // Alice is still sneaking; 80 ticks later the jump is a plain 0.42 rise with no slow
        // falling, because the backstep waits ten seconds.
        run("tick 80", "jump alice");
        assertEquals(-1, effect("alice", PotionEffectType.SLOW_FALLING));
        assertEquals(0.42, player("alice").getVelocity().getY(), 1e-9);
    }

    @Test
    void sonicShotNeedsThirtyPercent() {
        archer();
        // 0.29 is just under the 0.30 cost.
        new AuraProfile(player("alice")).setGauge(0.29f);
        run("swap alice");
        assertEquals("⚡ Not enough Aura Gauge! Requires 30%.", lastTold("alice"));
        assertEquals(0.29f, gauge("alice"), 1e-6);
        assertEquals(-1, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(Material.BOW, holding("alice"));
    }

    @Test
    void belowLevelSevenNothingWorksButTheSwapIsStillHeldWhileAnotherAuraGetsItBack() {
        run("join alice", "command alice aura AURABOW 6", "give alice BOW");
        cycle("alice", 1);
        assertEquals("❌ You need Aura Level 7 to unlock bow abilities!", lastTold("alice"));
        run("swap alice", "shoot alice", "tick 2");
        assertEquals("❌ You need Aura Level 7 to use bow abilities!", lastTold("alice"));
        assertEquals(Material.BOW, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
        // No DUST particles at all, so not even the arrow trail appears below level 7.
        assertEquals(null, server.world.particles.get(Particle.DUST));
        // With MAGE the swap is not held, so the bow moves to the off hand and the main hand is
        // empty.
        run("command alice aura MAGE 7", "swap alice");
        assertEquals(Material.AIR, holding("alice"));
    }

    @Test
    void theAuraTrailFollowsEachArrowInFlight() {
        archer();
        run("shoot alice", "tick 3");
        // One arrow over three ticks yields 24 dust particles.
        assertEquals(24, server.world.particles.get(Particle.DUST));
    }
}
