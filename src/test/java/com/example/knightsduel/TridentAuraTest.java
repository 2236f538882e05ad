/*
 * Exercises the trident's three Tidal aura moves, each fired by a hand swap: the default riptide,
 * Scylla's Surge one cycle step on, and Abyssal Javelin two steps on. Each test sets alice up
 * through tidal, drives the world with text commands and ticks, then reads back health, velocity,
 * effect levels, gauge and the held item. The gauge starts full at 1.0, so each cost shows as the
 * drop: riptide leaves 0.7, a cost of 0.3. The closing tests pin the gates on gauge, per-move
 * cooldown, level 7 and the Tidal aura.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class TridentAuraTest extends ArenaTest {

    /**
     * Every test but the last starts here. Alice gets the Tidal aura at level 7, the lowest level
     * the last test shows is accepted, and holds a trident.
     */
    private void tidal() {
        run("join alice", "command alice aura TIDAL 7", "give alice TRIDENT");
    }

    /**
     * Counts exact matches instead of checking only the last message, so a move that fires twice
     * or not at all is caught.
     */
    private long said(String text) {
        return told("alice").stream().filter(m -> m.equals(text)).count();
    }

    @Test
    void riptideLaunchesAndJugglesWhatIsAhead() {
        tidal();
        run("mob bob 0 0 2", "swap alice");
        assertEquals(1.2, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(2, effect("alice", PotionEffectType.SLOW_FALLING));
        // bob stands 2 blocks ahead, so the launch hurts him and lifts him at the same 1.2 as
        // alice.
        assertTrue(health("bob") < 20.0);
        assertEquals(1.2, server.world.named("bob").getVelocity().getY(), 1e-9);
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(Material.TRIDENT, holding("alice"));
    }

    @Test
    void aSecondRiptideWithinTheWindowSlamsDownOnWhatIsBelow() {
        tidal();
        // bob at 11 is beyond the launch's reach. The second swap, 8 ticks later, falls inside the
        // window and becomes a slam instead of another launch.
        run("mob bob 0 0 11", "swap alice", "tick 8", "swap alice");
        assertEquals(1, said("💥 TIDAL SLAM! Driving Targets Downward!"));
        assertEquals(-2.5, player("alice").getVelocity().getY(), 1e-9);
        run("tick 10");
        // The slam lands during the 10 ticks and takes bob from 20 to 5, 15 damage.
        assertEquals(5.0, health("bob"));
    }

    @Test
    void riptideAfterTheWindowLaunchesAgain() {
        tidal();
        run("swap alice");
        // 8.1 seconds of real time outlasts the slam window, so the second swap launches again:
        // two riptide messages and no slam.
        pause(8100);
        run("swap alice");
        assertEquals(2, said("🌀 TIDAL RIPTIDE: Airborne Juggler Engaged!"));
        assertEquals(0, said("💥 TIDAL SLAM! Driving Targets Downward!"));
    }

    @Test
    void scyllasSurgeWavePushesAndSlows() {
        tidal();
        run("mob bob 0 0 5");
        cycle("alice", 1);
        run("swap alice", "tick 12");
        // Within 12 ticks the wave deals 16 damage and pushes bob past z 5, where he stood.
        assertEquals(4.0, health("bob"));
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertTrue(server.world.named("bob").getLocation().getZ() > 5);
    }

    @Test
    void abyssalJavelinPiercesThenBursts() {
        tidal();
        run("mob bob 0 0 8", "mob carol 0 0 19");
        cycle("alice", 2);
        run("swap alice", "tick 20");
        // bob at 8 is pierced and killed. The burst goes off at z 17, two blocks short of carol at
        // 19, and still takes her to 4.
        assertTrue(server.world.named("bob").isDead());
        assertEquals(4.0, health("carol"));
        assertTrue(output().contains("lightning effect at (0.00, 1.62, 17.00)"));
    }

    @Test
    void eachMoveKeepsItsOwnCooldownAndACooldownCostsNothing() {
        tidal();
        cycle("alice", 1);
        // The second swap hits Scylla's cooldown. The gauge stays at 0.65, so Scylla cost 0.35 and
        // the refused cast cost nothing.
        run("swap alice", "swap alice");
        assertTrue(lastTold("alice").startsWith("⏳ Scylla's Surge is on cooldown ("), lastTold("alice"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        assertEquals("🗡️ ABYSSAL JAVELIN! Spectral Trident Fired!", lastTold("alice"));
    }

    @Test
    void aShortGaugeCastsNothingAndStartsNoCooldown() {
        tidal();
        new AuraProfile(player("alice")).setGauge(0.2f);
        run("swap alice");
        // At 0.2 the gauge is short of the riptide's 0.3, so nothing fires. The full-gauge cast
        // that follows shows no cooldown was started.
        assertEquals(0.0, player("alice").getVelocity().getY());
        new AuraProfile(player("alice")).setGauge(1.0f);
        run("swap alice");
        assertEquals("🌀 TIDAL RIPTIDE: Airborne Juggler Engaged!", lastTold("alice"));
    }

    @Test
    void levelAndAuraAreCheckedAndARefusalLetsTheSwapThrough() {
        run("join alice", "command alice aura TIDAL 6", "give alice TRIDENT", "swap alice");
        assertEquals("⚠️ Tidal aura requires Level 7+", lastTold("alice"));
        // A refusal does not consume the swap, so the trident moves out of the main hand.
        assertEquals(Material.AIR, holding("alice"));
        run("command alice aura VOIDER 7", "give alice TRIDENT", "swap alice");
        assertEquals("⚠️ This weapon requires the Tidal aura!", lastTold("alice"));
        // The aura refusal leaves the gauge at its full 1.0.
        assertEquals(1.0f, gauge("alice"));
    }
}
