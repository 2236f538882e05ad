/*
 * Drives the AXEAURA aura: axeman() gives alice level 7 and an iron axe. It covers the three
 * spells in cycle order (Spinning Execution, Trench Runner, Heavy Pin), the rotation lockout, the
 * 10% cost, level 6, and a pickaxe or another aura where the swap is not held. It also checks that
 * the repeating trail task draws only for axe-aura players.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class AxeAuraTest extends ArenaTest {

    private void axeman() {
        run("join alice", "command alice aura AXEAURA 7", "give alice IRON_AXE");
    }

    @Test
    void spinningExecutionHitsAndStunsEachTargetOnceAndStunsTheCaster() {
        axeman();
        run("mob bob 0 0 2 30", "mob carol 0 0 5");
        run("swap alice");
        // Casting roots the caster with Slowness amplifier 255.
        assertEquals(255, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(Material.IRON_AXE, holding("alice"));
        run("tick 20");
        // Bob within reach drops to 8 and is rooted; carol at z 5 is out of reach and keeps 20.
        assertEquals(8.0, health("bob"));
        assertEquals(255, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(200, effect("bob", PotionEffectType.JUMP_BOOST));
        assertEquals(20.0, health("carol"));
        // One cast costs 10%: 1.0 → 0.9.
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void trenchRunnerLeapsAndCratersWhereItLands() {
        axeman();
        run("mob bob 0 0 2", "mob carol 0 0 14");
        cycle("alice", 1);
        run("swap alice", "tick 36"); // lands near z = 10.74 in the 36th tick, strikes in the next
        assertEquals(20.0, health("carol"));
        run("tick");
        assertEquals("💥 CRATER IMPACT!", lastTold("alice"));
        // Carol loses 14 of 20 health, gets Slowness III and is knocked past her starting z of 14.
        assertEquals(6.0, health("carol"));
        assertEquals(2, effect("carol", PotionEffectType.SLOWNESS));
        assertTrue(server.world.named("carol").getLocation().getZ() > 14);
        // Bob at z 2 lies under the leap, not at the landing, so he is untouched.
        assertEquals(20.0, health("bob"));
    }

    @Test
    void heavyPinFliesStraightAndPiercesEveryoneOnItsPath() {
        axeman();
        // Dave at x 3 is off the straight path and is not hit.
        run("mob bob 0 0 8", "mob carol 0 0 12", "mob dave 3 0 8");
        cycle("alice", 2);
        run("swap alice", "tick 15");
        assertEquals(8.0, health("bob"));
        assertEquals(8.0, health("carol"));
        assertEquals(1, effect("carol", PotionEffectType.SLOWNESS));
        assertEquals(20.0, health("dave"));
    }

    @Test
    void repeatsDoNotExhaustButAFullRotationLocksOutWithoutCost() {
        axeman();
        // Two casts of the same default spell, then the second spell: repeats don't count toward
        // exhaustion.
        run("swap alice", "swap alice");
        cycle("alice", 1);
        run("swap alice");
        assertTrue(told("alice").stream().noneMatch(m -> m.startsWith("⚠️ Rotation Exhausted!")));
        cycle("alice", 1);
        run("swap alice");
        // The third distinct spell completes the rotation and overloads the weapon.
        assertTrue(lastTold("alice").startsWith("⚠️ Rotation Exhausted! Weapon overloaded for "), lastTold("alice"));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Combat Exhaustion! Spells locked out for "), lastTold("alice"));
        // Four paid casts at 10% leave 0.6; the locked-out swap costs nothing.
        assertEquals(0.6f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCast() {
        axeman();
        // 0.05 is below the 10% cost.
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("mob bob 0 0 2", "swap alice", "tick");
        assertEquals("❌ Not enough Aura! (Requires 10%)", lastTold("alice"));
        assertEquals(-1, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(20.0, health("bob"));
        assertEquals(0.05f, gauge("alice"), 1e-6);
    }

    @Test
    void belowLevelSevenTheDefaultSpellStillCastsWithoutCycling() {
        run("join alice", "command alice aura AXEAURA 6", "give alice IRON_AXE");
        cycle("alice", 1);
        // The only message is the /aura confirmation, so below level 7 cycling says nothing.
        assertEquals(1, told("alice").size());
        run("swap alice");
        assertEquals(255, effect("alice", PotionEffectType.SLOWNESS));
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void aPickaxeOrAnotherAuraLeavesTheSwapAlone() {
        run("join alice", "command alice aura AXEAURA 7", "give alice DIAMOND_PICKAXE", "swap alice");
        // The swap is not held for a pickaxe, so the hands exchange and the main hand is empty.
        assertEquals(Material.AIR, holding("alice"));
        run("command alice aura MAGE 7", "give alice IRON_AXE", "swap alice");
        assertEquals(Material.DIAMOND_PICKAXE, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
    }

    @Test
    void theTrailFollowsAxeAuraPlayers() {
        // Bob has a MAGE aura, so every counted particle comes from alice's trail.
        run("join alice", "join bob", "command alice aura AXEAURA 7", "command bob aura MAGE 7", "tick 4");
        assertEquals(6, server.world.particles.get(Particle.DUST));
    }
}
