/*
 * Covers the blaze rod wand's left-click arcane bolt. Damage follows the wand_tier tag, walls stop
 * the bolt, and an iron wand holds five shots spaced half a second apart before a 2.5 second
 * recharge. The last test checks which clicks count as firing.
 */
package com.example.knightsduel.weapons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.knightsduel.ArenaTest;

import org.junit.jupiter.api.Test;

class CustomWandListenerTest extends ArenaTest {

    @Test
    void anArcaneBoltHitsByTierAndAnUnknownTierAsIron() {
        // The players stand 10 blocks apart on x, each with a target 5 ahead, so bolts cannot
        // cross lanes.
        String[] tiers = {"IRON", "DIAMOND", "NETHERITE", "GOLD"};
        for (int i = 0; i < tiers.length; i++) {
            int x = 10 * i;
            run("join p" + i + " " + x + " 0 0", "give p" + i + " BLAZE_ROD knightsduel:wand_tier=" + tiers[i],
                    "mob m" + i + " " + x + " 0 5", "leftclick p" + i);
        }
        // Damage from 20: IRON deals 4, DIAMOND 7, NETHERITE 10, and GOLD, which is not a known
        // tier, falls back to IRON's 4.
        assertEquals(16.0, health("m0"));
        assertEquals(13.0, health("m1"));
        assertEquals(10.0, health("m2"));
        assertEquals(16.0, health("m3"));
        // The bolt also pushes its target 0.6 along its flight.
        assertEquals(0.6, server.world.named("m0").getVelocity().getZ(), 1e-9);
    }

    @Test
    void aWallStopsTheBolt() {
        // The stone at z 3, head height, sits between bob at 2 and carol at 6, so only bob is hit.
        run("join alice", "give alice BLAZE_ROD knightsduel:wand_tier=IRON", "block 0 1 3 STONE", "mob bob 0 0 2",
                "mob carol 0 0 6", "leftclick alice");
        assertEquals(16.0, health("bob"));
        assertEquals(20.0, health("carol"));
    }

    @Test
    void anIronWandFiresFiveBoltsHalfASecondApartThenRecharges() {
        run("join alice", "give alice BLAZE_ROD knightsduel:wand_tier=IRON", "mob bob 0 0 5", "leftclick alice", "leftclick alice");
        // The second click came within half a second, so only one bolt hit.
        assertEquals(16.0, health("bob"));
        for (int shot = 2; shot <= 5; shot++) {
            // 510 ms clears the spacing. Five hits of 4 kill bob, and the fifth bolt empties the
            // mana.
            pause(510);
            run("leftclick alice");
        }
        assertTrue(server.world.named("bob").isDead());
        assertEquals("⚠️ Mana Depleted! Wand needs to recharge for 2.5s", lastTold("alice"));
        run("leftclick alice");
        assertTrue(lastTold("alice").startsWith("⚡ Wand is recharging! Locked out for "), lastTold("alice"));
    }

    @Test
    void onlyALeftClickWithAWandFires() {
        // A rod without a tier tag, a sword, and a right click with a tiered rod all fire nothing
        // and send no message.
        run("join alice", "mob bob 0 0 5", "give alice BLAZE_ROD", "leftclick alice", "give alice IRON_SWORD", "leftclick alice",
                "give alice BLAZE_ROD knightsduel:wand_tier=IRON", "rightclick alice");
        assertEquals(20.0, health("bob"));
        assertEquals(0, told("alice").size());
    }
}
