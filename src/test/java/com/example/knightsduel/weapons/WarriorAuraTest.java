/*
 * Runs a WARRIOR aura player at level 7 with a marked iron sword through console lines and checks
 * the slam, the leap that strikes where it lands, the counter stance, duel-only targeting, the
 * lockout after three casts, the 12% gauge cost and which swords count.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;
import com.example.knightsduel.AuraProfile;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.Test;

class WarriorAuraTest extends ArenaTest {

    private void warrior() {
        // The blade=1 entry in the sword's data is what marks it for this aura.
        run("join alice", "command alice aura WARRIOR 7", "give alice IRON_SWORD knightsduel:blade=1");
    }

    @Test
    void shatterstrikeSlamsAroundAndCostsTwelvePercent() {
        warrior();
        run("mob bob 0 0 2", "swap alice");
        assertEquals("💥 SHATTERSTRIKE!", lastTold("alice"));
        assertEquals(6.0, health("bob"));
        assertEquals(1, effect("bob", PotionEffectType.WEAKNESS));
        // Bob at 2 blocks drops from 20 to 6, which is 14 damage, and the cast costs 12%, taking
        // the gauge from 1.0 to 0.88.
        assertEquals(0.88f, gauge("alice"), 1e-6);
        assertEquals(Material.IRON_SWORD, holding("alice"));
    }

    @Test
    void executionersLeapStrikesWhereItLandsHarderTheMoreHealthIsMissing() {
        warrior();
        run("mob bob 0 0 15", "mob carol 2 0 14", "mob dave 0 0 3");
        server.world.named("carol").setHealth(10);
        cycle("alice", 1);
        run("swap alice", "tick 40");
        // Alice lands near z 14.6. Bob there loses 8, while carol, missing half her 20 health,
        // dies from at least 10. Dave, passed over at z 3, is untouched.
        assertEquals(14.6, player("alice").getLocation().getZ(), 0.1);
        assertEquals(12.0, health("bob"));
        assertTrue(server.world.named("carol").isDead());
        assertEquals(20.0, health("dave"));
    }

    @Test
    void counterStanceCancelsTheFirstHitOnlyAndStrikesBack() {
        warrior();
        // Bob stands 3 blocks ahead, and yaw 180 turns him back toward alice.
        run("join bob 0 0 3", "look bob 180 0");
        cycle("alice", 2);
        run("swap alice", "attack bob alice");
        assertEquals(20.0, health("alice"));
        assertEquals(4.0, health("bob"));
        // Alice ends at z 4.5, 1.5 blocks past bob and so behind him, and bob loses 16.
        assertEquals(4.5, player("alice").getLocation().getZ(), 1e-9);
        run("attack bob alice");
        assertEquals(19.0, health("alice"));
    }

    @Test
    void shatterstrikeSparesAPlayerOutsideTheDuel() {
        warrior();
        run("join bob 0 0 2", "join carol 2 0 0", "command alice duel carol", "swap alice");
        assertEquals(20.0, health("bob"));
        // Both are 2 blocks away, but only carol, alice's duel partner, takes the 14.
        assertEquals(6.0, health("carol"));
    }

    @Test
    void castingAllThreeLocksTheSpellsOut() {
        warrior();
        castAllThree("alice");
        assertTrue(told("alice").stream().anyMatch(m -> m.startsWith("⚠️ Rotation Exhausted!")));
        run("swap alice");
        assertTrue(lastTold("alice").startsWith("⚡ Combat Exhaustion! Spells locked out for "), lastTold("alice"));
    }

    @Test
    void aShortGaugeRefusesTheCast() {
        warrior();
        new AuraProfile(player("alice")).setGauge(0.11f);
        run("swap alice");
        // 0.11 is just under the 12% cost.
        assertEquals("❌ Not enough Aura! (Requires 12%)", lastTold("alice"));
    }

    @Test
    void aSwordWithCustomModelDataIsNotAWarriorSword() {
        warrior();
        ItemStack sword = player("alice").getInventory().getItemInMainHand();
        ItemMeta meta = sword.getItemMeta();
        meta.setCustomModelData(7);
        sword.setItemMeta(meta);
        run("swap alice");
        // Model data 7 lets the swap through and leaves the gauge full.
        assertEquals(Material.AIR, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
    }
}
