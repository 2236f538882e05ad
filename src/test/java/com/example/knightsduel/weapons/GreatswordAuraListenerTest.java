/*
 * Exercises the Berserker greatsword, a netherite sword tagged with greatsword_tier. Its swap
 * moves are Judgement Blade, Chains of Retribution one cycle step on, and Aegis Maelstrom two
 * steps on. Costs show as the drop from a full gauge: 0.35, 0.3 and 0.25. The tests trace each
 * move's reach and effects, then show that a gauge refusal charges nothing and starts no cooldown,
 * and that level 7 and the aura are both checked.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class GreatswordAuraListenerTest extends ArenaTest {

    private void berserker() {
        run("join alice", "command alice aura BERSERKER 7", "give alice NETHERITE_SWORD knightsduel:greatsword_tier=IRON");
    }

    @Test
    void judgementBladeLeapsAndCrushesWhereItLands() {
        berserker();
        run("mob bob 0 0 3", "mob carol 0 0 7", "swap alice");
        assertEquals("⚔️ JUDGEMENT BLADE!", lastTold("alice"));
        // The blade launches alice upward at 1.2; the crush waits for the landing.
        assertEquals(1.2, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(0.65f, gauge("alice"), 1e-6);
        assertEquals(Material.NETHERITE_SWORD, holding("alice"));
        run("tick 30");
        // Within 30 ticks bob at 3 takes 16 and is pinned with slowness 255. carol at 7 is outside
        // the crush.
        assertEquals(4.0, health("bob"));
        assertEquals(255, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(20.0, health("carol"));
    }

    @Test
    void chainsOfRetributionBindAtMostFiveTargets() {
        berserker();
        // Six mobs surround alice: four 5 blocks out on the axes, and m5 and m6 both about 4.24
        // away on the diagonals.
        run("mob m1 0 0 5", "mob m2 0 0 -5", "mob m3 5 0 0", "mob m4 -5 0 0", "mob m5 3 0 3", "mob m6 -3 0 -3");
        cycle("alice", 1);
        run("swap alice");
        assertEquals("⛓️ CHAINS OF RETRIBUTION!", lastTold("alice"));
        assertEquals(0.7f, gauge("alice"), 1e-6);
        // Bound targets are pulled toward alice: m1 at z 5 gets -1.6 along z and 0.35 upward.
        assertEquals(-1.6, server.world.named("m1").getVelocity().getZ(), 1e-9);
        assertEquals(0.35, server.world.named("m1").getVelocity().getY(), 1e-9);
        for (String bound : new String[] {"m1", "m2", "m3", "m4", "m5"}) {
            assertEquals(2, effect(bound, PotionEffectType.WITHER), bound);
            assertEquals(255, effect(bound, PotionEffectType.SLOWNESS), bound);
            assertEquals(255, effect(bound, PotionEffectType.SLOW_FALLING), bound);
        }
        // m6 is exactly as close as m5 yet stays unbound, because at most five targets are taken.
        assertEquals(-1, effect("m6", PotionEffectType.WITHER));
    }

    @Test
    void aegisMaelstromCutsAroundAndShieldsTheCaster() {
        berserker();
        run("mob bob 0 0 4", "mob carol 0 0 6");
        cycle("alice", 2);
        run("swap alice");
        assertEquals("🛡️ AEGIS MAELSTROM!", lastTold("alice"));
        // bob at 4 is cut for 16, while carol at 6 is out of reach.
        assertEquals(4.0, health("bob"));
        assertEquals(20.0, health("carol"));
        assertEquals(1, effect("alice", PotionEffectType.ABSORPTION));
        assertEquals(0.75f, gauge("alice"), 1e-6);
    }

    @Test
    void aGaugeRefusalStartsNoCooldown() {
        berserker();
        new AuraProfile(player("alice")).setGauge(0.3f);
        run("swap alice");
        assertEquals("⚠️ Not enough Aura Gauge for Judgement Blade!", lastTold("alice"));
        // 0.3 is below the blade's 0.35, so the gauge is untouched and alice does not leap.
        assertEquals(0.3f, gauge("alice"), 1e-6);
        assertEquals(0.0, player("alice").getVelocity().getY());
        new AuraProfile(player("alice")).setGauge(1.0f);
        run("swap alice");
        assertEquals("⚔️ JUDGEMENT BLADE!", lastTold("alice"));
        // The blade then casts at once, so the refusal started no cooldown.
        assertEquals(0.65f, gauge("alice"), 1e-6);
        cycle("alice", 1);
        run("swap alice");
        assertEquals("⛓️ CHAINS OF RETRIBUTION!", lastTold("alice"));
    }

    @Test
    void levelAndAuraRefusalsLetTheSwapThrough() {
        run("join alice", "command alice aura BERSERKER 6", "give alice NETHERITE_SWORD knightsduel:greatsword_tier=IRON", "swap alice");
        assertEquals("⚠️ Berserker aura requires Level 7+", lastTold("alice"));
        // The level refusal lets the swap through.
        assertEquals(Material.AIR, holding("alice"));
        run("join bob", "command bob aura VIKING 7", "give bob NETHERITE_SWORD knightsduel:greatsword_tier=IRON", "swap bob");
        assertEquals("⚠️ This weapon requires the Berserker aura!", lastTold("bob"));
        assertEquals(Material.AIR, holding("bob"));
        // The aura refusal charges no gauge.
        assertEquals(1.0f, gauge("bob"));
    }
}
