/*
 * Exercises the Assassin dagger, an iron sword tagged with dagger_tier. Its swap moves are Crimson
 * Razor Dash, Evisceration one cycle step on, and Sneak and Cut two steps on. The dash opens a
 * short window in which one left click becomes Razor Slash, and a sneaking jump blinds those close
 * by. Costs show as the drop from a full gauge: 0.25 for the dash, 0.35 for Evisceration and 0.3
 * for Sneak and Cut. The last tests pin per-move cooldowns, the gauge check and the level 5 and
 * aura gates.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class DaggerAuraListenerTest extends ArenaTest {

    private void assassin() {
        // Every test but the last starts here. Level 5 is the lowest level the refusal test shows
        // is accepted.
        run("join alice", "command alice aura ASSASIN 5", "give alice IRON_SWORD knightsduel:dagger_tier=IRON");
    }

    @Test
    void crimsonRazorDashCutsWhateverItPasses() {
        assassin();
        run("mob bob 0 0 2", "swap alice");
        assertEquals("⚡ Left-Click again within 3s to trigger Razor Slash!", lastTold("alice"));
        assertEquals(1.8, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(0.2, player("alice").getVelocity().getY(), 1e-9);
        // The dash cost 0.25, and the sword stays in hand.
        assertEquals(0.75f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_SWORD, holding("alice"));
        // bob is within reach on the first three of the six ticks, and is cut once
        run("tick 6");
        // The drop from 20 to 14 is a single cut of 6.
        assertEquals(14.0, health("bob"));
        assertEquals(1, effect("bob", PotionEffectType.WITHER));
        assertEquals(4, effect("alice", PotionEffectType.INVISIBILITY));
        assertEquals(5, effect("alice", PotionEffectType.SPEED));
    }

    @Test
    void razorSlashComesOnlyOnceAfterADash() {
        assassin();
        run("mob bob 0 0 2", "sneak alice", "leftclick alice");
        // Sneaking and left-clicking before any dash does nothing.
        assertEquals(20.0, health("bob"));
        run("swap alice", "leftclick alice");
        // The swap starts the dash with no tick passing, so bob is still 2 away. The click inside
        // the window deals 10 and knocks him back 0.8.
        assertEquals(10.0, health("bob"));
        assertEquals(0.8, server.world.named("bob").getVelocity().getZ(), 1e-9);
        run("leftclick alice");
        // A second click in the same window deals no more damage.
        assertEquals(10.0, health("bob"));
    }

    @Test
    void eviscerationSlashesThenBackstabsTheFirstTarget() {
        assassin();
        run("mob bob 0 0 2");
        cycle("alice", 1);
        run("swap alice", "tick 1");
        assertEquals("🗡️ EVISCERATION!", lastTold("alice"));
        assertEquals(0.65f, gauge("alice"), 1e-6);
        // One tick in, the slash has dealt 2 and weakened bob.
        assertEquals(18.0, health("bob"));
        assertEquals(1, effect("bob", PotionEffectType.WEAKNESS));
        // Teleporting bob 10 out shows the backstab follows the first target. Nothing happens
        // during the 21 ticks; on the next tick bob dies and alice lands at z 8.8, 1.2 short of
        // him.
        run("tp bob 0 0 10", "tick 21");
        assertEquals(18.0, health("bob"));
        run("tick 1");
        assertTrue(server.world.named("bob").isDead());
        assertEquals(8.8, player("alice").getLocation().getZ(), 1e-9);
    }

    @Test
    void sneakAndCutDashesThroughAndCutsThePath() {
        assassin();
        run("mob bob 0 0 5", "mob carol 3 0 5");
        cycle("alice", 2);
        run("swap alice");
        assertEquals("🗡️ SNEAK AND CUT: 15-Block Super Dash Activated!", lastTold("alice"));
        assertEquals(0.7f, gauge("alice"), 1e-6);
        assertEquals(2.8, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(0, effect("alice", PotionEffectType.INVISIBILITY));
        assertEquals(1, effect("alice", PotionEffectType.SPEED));
        // bob, on the dash path at z 5, takes 14. carol, 3 blocks to the side, is untouched.
        assertEquals(6.0, health("bob"));
        assertEquals(20.0, health("carol"));
    }

    @Test
    void aSneakingJumpBlindsThoseClose() {
        assassin();
        run("mob bob 0 0 2", "mob carol 0 0 5", "jump alice", "tick 15");
        // A plain jump without sneaking blinds no one.
        assertEquals(-1, effect("bob", PotionEffectType.BLINDNESS));
        run("sneak alice", "jump alice");
        // Once alice sneaks, the jump blinds bob at 2 but not carol at 5.
        assertEquals(0, effect("bob", PotionEffectType.BLINDNESS));
        assertEquals(-1, effect("carol", PotionEffectType.BLINDNESS));
    }

    @Test
    void eachMoveKeepsItsOwnCooldown() {
        assassin();
        run("swap alice", "swap alice");
        // The second swap hits the dash cooldown, and the gauge stays at 0.75.
        assertTrue(lastTold("alice").startsWith("⏳ Crimson Razor Dash is on cooldown ("), lastTold("alice"));
        assertEquals(0.75f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        // Evisceration still casts, so each move has its own cooldown.
        assertEquals("🗡️ EVISCERATION!", lastTold("alice"));
    }

    @Test
    void aShortGaugeRefusesTheMoveAndStartsNoCooldown() {
        assassin();
        new AuraProfile(player("alice")).setGauge(0.2f);
        run("swap alice");
        // 0.2 is below the dash's 0.25.
        assertEquals("⚠️ Not enough Aura Gauge for Crimson Razor Dash!", lastTold("alice"));
        new AuraProfile(player("alice")).setGauge(1.0f);
        run("swap alice");
        assertEquals("⚡ Left-Click again within 3s to trigger Razor Slash!", lastTold("alice"));
    }

    @Test
    void levelAndAuraRefusalsLetTheSwapThrough() {
        run("join alice", "command alice aura ASSASIN 4", "give alice IRON_SWORD knightsduel:dagger_tier=IRON", "swap alice");
        assertEquals("⚠️ Assassin aura requires Level 5+", lastTold("alice"));
        // The level refusal lets the swap through, moving the sword out of the main hand.
        assertEquals(Material.AIR, holding("alice"));
        run("join bob", "command bob aura BERSERKER 7", "give bob IRON_SWORD knightsduel:dagger_tier=IRON", "swap bob");
        assertEquals("⚠️ This weapon requires the Assassin aura!", lastTold("bob"));
        assertEquals(Material.AIR, holding("bob"));
        // The aura refusal charges no gauge.
        assertEquals(1.0f, gauge("bob"));
    }
}
