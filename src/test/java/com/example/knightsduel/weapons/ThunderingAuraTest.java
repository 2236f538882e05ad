/*
 * Drives a STORM aura player at level 7 holding an iron axe through console lines and checks what
 * each spell does: swapping hands casts the selected spell, and cycling moves the selection. The
 * spells leap then strike near the landing, dash along the look, and charge then blast, and the
 * last three tests check the refusals.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class ThunderingAuraTest extends ArenaTest {

    private void storm() {
        run("join alice", "command alice aura STORM 7", "give alice IRON_AXE");
    }

    @Test
    void thunderingEntranceLeapsAndStrikesWhatIsNearOnLanding() {
        storm();
        run("mob bob 0 0 3.5", "mob carol 0 0 -4.5", "swap alice");
        assertEquals("Thundering Entrance activated!", lastTold("alice"));
        // The leap starts at 0.8 upward with slow falling, and the axe stays in hand, so the cast
        // holds the swap back.
        assertEquals(0.8, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(0, effect("alice", PotionEffectType.SLOW_FALLING));
        assertEquals(Material.IRON_AXE, holding("alice"));
        run("tick 21"); // lands in the 21st tick, strikes in the next
        assertEquals(20.0, health("bob"));
        run("tick");
        assertTrue(output().contains("lightning at (0.00, 0.00, 3.50)"));
        assertEquals(15.0, health("bob"));
        // Bob at 3.5 blocks loses 5 health while carol at 4.5 and alice are untouched, so the
        // strike's reach lies between the two distances.
        assertEquals(20.0, health("carol"));
        assertEquals(20.0, health("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void lightningFastChaseDashesAlongTheLookForTwentyTicks() {
        storm();
        cycle("alice", 1);
        run("swap alice", "tick 21");
        assertEquals("Lightning Fast Chase executed!", lastTold("alice"));
        // For the end point, each 1.8 push moves 1.8 in its own tick and 1.8 × 0.546 = 0.9828 in
        // the next, so ten pushes give 27.828.
        assertTrue(output().contains("lightning effect at (0.00, 0.00, 0.00) (harmless)"));
        // ten 1.8 pushes, each followed by a tick of ground friction
        assertTrue(output().contains("lightning effect at (0.00, 0.00, 27.83) (harmless)"));
    }

    @Test
    void asguardianRageChargesTwoSecondsThenBlastsAround() {
        storm();
        run("mob bob 0 0 5");
        cycle("alice", 2);
        run("swap alice");
        assertEquals("Asguardian Rage charging...", lastTold("alice"));
        assertEquals(3, effect("alice", PotionEffectType.SLOWNESS));
        // Two seconds are 40 ticks: nothing lands through tick 39, and the blast comes on tick 40.
        run("tick 39");
        assertEquals(20.0, health("bob"));
        run("tick");
        assertTrue(output().contains("explosion at (0.00, 0.00, 0.00), power 3.0"));
        // 8 direct damage on top of about 5.08 blast damage at 5 blocks
        assertEquals(20 - 8 - (1.0 / 36 + 1.0 / 6) / 2 * 42 - 1, health("bob"), 1e-9);
        assertEquals(2, effect("bob", PotionEffectType.SLOWNESS));
        assertEquals(0, effect("bob", PotionEffectType.BLINDNESS));
        assertEquals(20.0, health("alice"));
    }

    @Test
    void oneCooldownCoversAllSpellsAndCostsNothing() {
        storm();
        run("swap alice", "swap alice");
        assertEquals("This aura is on cooldown!", lastTold("alice"));
        cycle("alice", 1);
        run("swap alice");
        assertEquals("This aura is on cooldown!", lastTold("alice"));
        assertEquals(0.9f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCastAndKeepsTheAxe() {
        storm();
        new AuraProfile(player("alice")).setGauge(0.05f);
        run("swap alice");
        assertEquals("Not enough Aura! (Requires 10%)", lastTold("alice"));
        assertEquals(0.0, player("alice").getVelocity().getY());
        assertEquals(0.05f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_AXE, holding("alice"));
    }

    @Test
    void cyclingNeedsLevelSevenAndAPickaxeIsNoAxe() {
        run("join alice", "command alice aura STORM 6", "give alice IRON_AXE");
        // Cycling is refused at level 6, yet the first spell still casts.
        cycle("alice", 1);
        assertEquals("Your aura level must be at least 7 to cycle spells!", lastTold("alice"));
        run("swap alice");
        assertEquals("Thundering Entrance activated!", lastTold("alice"));
        run("give alice DIAMOND_PICKAXE", "swap alice");
        // With a pickaxe the swap goes through, moving the empty off hand into the main hand.
        assertEquals(Material.AIR, holding("alice"));
    }
}
