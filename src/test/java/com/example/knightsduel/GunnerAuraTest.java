/*
 * Exercises the GUNNER crossbow moves cast on the swap key after cycle(..) picks one of three:
 * Scattergun Blast, Recoil Dash and Point-Blank Overload. All three draw on one shared cooldown,
 * and each move checks it against its own threshold. A refusal for a short gauge starts no
 * cooldown.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** WeaponAbilityTemplate also answers every crossbow holder, so its lines are mixed in: assert with told(..). */
class GunnerAuraTest extends ArenaTest {

    private void gunner() {
        run("join alice", "command alice aura GUNNER 7", "give alice CROSSBOW");
    }

    private boolean said(String text) {
        return told("alice").contains(text);
    }

    @Test
    void scattergunBlastHitsTheConeAheadAndSparesWhatIsBehind() {
        gunner();
        run("mob bob 0 0 3", "mob carol 0 0 -3", "swap alice");
        assertTrue(said("💥 Scattergun Blast fired!"));
        // Bob, 3 blocks ahead, takes 10 and is thrown 1.2 forward and 0.4 up, carol 3 blocks
        // behind is spared, and the blast costs 35%.
        assertEquals(10.0, health("bob"));
        assertEquals(1.2, server.world.named("bob").getVelocity().getZ(), 1e-9);
        assertEquals(0.4, server.world.named("bob").getVelocity().getY(), 1e-9);
        assertEquals(20.0, health("carol"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
    }

    @Test
    void recoilDashThrowsTheGunnerBackAndHitsAllAround() {
        gunner();
        run("mob bob 0 0 2", "mob carol 0 0 -2");
        cycle("alice", 1);
        run("swap alice");
        assertTrue(said("💨 Recoil Dash executed!"));
        // Alice recoils 1.8 along -z and 0.45 up, both neighbours 2 blocks away take 7, and carol
        // behind is pushed +0.8 along z; the dash costs 30%, leaving 0.7.
        assertEquals(-1.8, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(0.45, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(13.0, health("bob"));
        assertEquals(13.0, health("carol"));
        assertEquals(0.8, server.world.named("carol").getVelocity().getZ(), 1e-9);
        assertEquals(0.7f, gauge("alice"), 1e-6);
    }

    @Test
    void pointBlankOverloadHitsThenBlowsUpTheTargetASecondLater() {
        gunner();
        run("mob bob 0 0 2");
        cycle("alice", 2);
        run("swap alice", "tick 19");
        assertTrue(said("🔥 Point-Blank Overload engaged!"));
        // The first hit deals 8 (20 to 12), and no explosion is logged through tick 19.
        assertEquals(12.0, health("bob"));
        assertFalse(output().contains("explosion"));
        run("tick");
        // On tick 20 a power 2.0 explosion at bob's spot kills him; the move cost 40% and alice
        // takes no blast damage.
        assertTrue(output().contains("explosion at (0.00, 0.00, 2.00), power 2.0"));
        assertTrue(server.world.named("bob").isDead());
        assertEquals(0.6f, gauge("alice"), 1e-6);
        assertEquals(20.0, health("alice"));
    }

    @Test
    void oneSharedCooldownWithAThresholdPerMove() {
        gunner();
        cycle("alice", 1);
        // cycle 1 picks Recoil Dash; two more steps wrap round the three moves to Scattergun,
        // which is refused while the gauge stays at 0.7.
        run("swap alice");
        cycle("alice", 2);
        run("swap alice");
        assertTrue(said("⏳ Scattergun Blast on cooldown!"));
        assertEquals(0.7f, gauge("alice"), 1e-6);
        // After 3.1 s Point-Blank (index 2) is still refused, but Scattergun fires, so its
        // threshold is shorter: 0.7 - 0.35 = 0.35.
        pause(3100);
        cycle("alice", 2);
        run("swap alice");
        assertTrue(said("⏳ Point-Blank Overload on cooldown!"));
        cycle("alice", 1);
        run("swap alice");
        assertTrue(said("💥 Scattergun Blast fired!"));
        assertEquals(0.35f, gauge("alice"), 1e-6);
    }

    @Test
    void aShortGaugeRefusesWithoutStartingTheCooldown() {
        gunner();
        new AuraProfile(player("alice")).setGauge(0.34f);
        run("mob bob 0 0 3", "swap alice");
        // At 0.34 the 35% blast is refused, bob is untouched and the gauge is kept.
        assertTrue(said("❌ Aura Gauge empty! Requires 35%."));
        assertEquals(20.0, health("bob"));
        assertEquals(0.34f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        // Recoil Dash needs only 30%, and it fires at once, so the refusal started no cooldown.
        assertTrue(said("💨 Recoil Dash executed!"));
    }

    @Test
    void pointBlankWithNobodyInRangeStillSpendsGaugeAndCooldown() {
        gunner();
        run("mob bob 0 0 4");
        cycle("alice", 2);
        run("swap alice");
        // Bob at 4 blocks is out of reach, yet the 40% is spent and Scattergun then hits the
        // cooldown.
        assertTrue(said("❌ No target within range for Point-Blank Overload!"));
        assertEquals(0.6f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        assertTrue(said("⏳ Scattergun Blast on cooldown!"));
    }

    @Test
    void belowLevelSevenOrWithAnotherAuraNothingIsCast() {
        run("join alice", "command alice aura GUNNER 6", "give alice CROSSBOW", "mob bob 0 0 3", "swap alice");
        run("command alice aura MAGE 7", "swap alice");
        // Neither the level 6 gunner nor the MAGE aura casts anything.
        assertEquals(20.0, health("bob"));
        assertEquals(1.0f, gauge("alice"));
        assertFalse(said("💥 Scattergun Blast fired!"));
    }
}
