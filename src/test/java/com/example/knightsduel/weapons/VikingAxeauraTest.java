/*
 * Runs a VIKING aura player at level 7 with an iron axe through console lines: swapping hands
 * casts the selected spell and cycling picks the next. Checks the ward's resistance, the titan's
 * launch and strength, and the pulses' damage and reach, then the refusals for a shared cooldown,
 * a short gauge, a low level, a pickaxe and another aura.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class VikingAxeauraTest extends ArenaTest {

    private void viking() {
        run("join alice", "command alice aura VIKING 7", "give alice IRON_AXE");
    }

    @Test
    void bloodboundWardGivesResistanceForTenPercent() {
        viking();
        run("swap alice");
        assertEquals("Bloodbound Ward activated!", lastTold("alice"));
        assertEquals(1, effect("alice", PotionEffectType.RESISTANCE));
        // One cast costs 10%, taking the gauge from 1.0 to 0.9.
        assertEquals(0.9f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void strengthOfTheTitanLaunchesUpAndForward() {
        viking();
        cycle("alice", 1);
        run("swap alice");
        // The second message is the selection notice from cycling; the last is the cast's own.
        assertEquals("[Viking Aura] Selected Spell: Strength of the Titan", told("alice").get(1));
        assertEquals("Strength of the Titan unleashed!", lastTold("alice"));
        // Alice faces +Z at yaw 0, so the forward push is all on Z.
        assertEquals(3.0, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(2.0, player("alice").getVelocity().getZ(), 1e-9);
        assertEquals(2, effect("alice", PotionEffectType.STRENGTH));
    }

    @Test
    void strikeOfUndGuardPulsesEveryFiveTicksWithinFiveBlocks() {
        viking();
        run("mob bob 0 0 3", "mob carol 0 0 6");
        cycle("alice", 2);
        run("swap alice", "tick");
        assertEquals("Strike of UndGuard executed!", lastTold("alice"));
        // The first pulse lands on the tick after the cast, taking 10 of bob's 20 health; the next
        // comes five ticks later and kills him.
        assertEquals(10.0, health("bob"));
        run("tick 4");
        assertEquals(10.0, health("bob"));
        run("tick");
        assertTrue(server.world.named("bob").isDead());
        // Carol at 6 blocks is past the 5-block reach.
        assertEquals(20.0, health("carol"));
    }

    @Test
    void oneCooldownCoversAllSpellsAndCostsNothing() {
        viking();
        run("swap alice", "swap alice");
        assertEquals("This aura is on cooldown!", lastTold("alice"));
        cycle("alice", 1);
        run("swap alice");
        assertEquals("This aura is on cooldown!", lastTold("alice"));
        // Strength at -1 shows the cycled spell did not run.
        assertEquals(-1, effect("alice", PotionEffectType.STRENGTH));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCastAndKeepsTheAxe() {
        viking();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("swap alice");
        assertEquals("Not enough Aura! (Requires 10%)", lastTold("alice"));
        assertEquals(-1, effect("alice", PotionEffectType.RESISTANCE));
        assertEquals(0.05f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void cyclingNeedsLevelSeven() {
        run("join alice", "command alice aura VIKING 6", "give alice IRON_AXE");
        cycle("alice", 1);
        assertEquals("Your aura level must be at least 7 to cycle spells!", lastTold("alice"));
        run("swap alice");
        assertEquals("Bloodbound Ward activated!", lastTold("alice"));
    }

    @Test
    void aPickaxeOrAnotherAuraLeavesTheSwapAlone() {
        // The pickaxe makes this a plain swap into the off hand; under MAGE, swapping the axe
        // brings the pickaxe back, and neither resistance nor gauge changes.
        run("join alice", "command alice aura VIKING 7", "give alice DIAMOND_PICKAXE", "swap alice");
        assertEquals(Material.AIR, holding("alice"));
        run("command alice aura MAGE 7", "give alice IRON_AXE", "swap alice");
        assertEquals(Material.DIAMOND_PICKAXE, holding("alice"));
        assertEquals(-1, effect("alice", PotionEffectType.RESISTANCE));
        assertEquals(1.0f, gauge("alice"));
    }
}
