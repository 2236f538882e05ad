/*
 * Checks both dodge moves: a ground dash from sneaking then jumping, and an air dash from sneaking
 * high up in Feather Falling boots. After each scripted step the tests read velocity, health, or
 * how long one dodge blocks the other.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.util.Vector;
import org.junit.jupiter.api.Test;

class DodgeMechanicTest extends ArenaTest {

    /**
     * Compares each component within 1e-9, since speeds such as 5 * 0.35 are built from doubles.
     */
    private void assertVelocity(String name, double x, double y, double z) {
        Vector v = player(name).getVelocity();
        assertEquals(x, v.getX(), 1e-9);
        assertEquals(y, v.getY(), 1e-9);
        assertEquals(z, v.getZ(), 1e-9);
    }

    @Test
    void sneakJumpDashesAlongTheViewAndCancelsDamageForTwelveTicks() {
        run("join alice", "join bob 0 0 3", "look alice 90 30", "sneak alice", "jump alice");
        // With yaw 90 alice faces negative x, so the 1.4 dash points along -x and the lift is
        // 0.15.
        assertVelocity("alice", -1.4, 0.15, 0);
        // Hits right after the dash and 11 ticks later do nothing, and the hit on tick 12 takes 1.
        run("attack bob alice", "tick 11", "attack bob alice");
        assertEquals(20.0, health("alice"));
        run("tick 1", "attack bob alice");
        assertEquals(19.0, health("alice"));
    }

    @Test
    void airDashLengthGrowsWithFeatherFalling() {
        run("join alice 0 10 0", "wear alice DIAMOND_BOOTS FEATHER_FALLING=1", "sneak alice",
                "join bob 5 10 0", "wear bob DIAMOND_BOOTS FEATHER_FALLING=4", "sneak bob");
        // 5 blocks * 0.35 and 11 blocks * 0.35
        assertVelocity("alice", 0, 0.05, 1.75);
        assertVelocity("bob", 0, 0.05, 3.85);
        // The air dash cancels damage too.
        run("attack bob alice");
        assertEquals(20.0, health("alice"));
    }

    @Test
    void airDashNeedsAirFeatherFallingAndMoreThanFourBlocksBelow() {
        run("join alice", "wear alice DIAMOND_BOOTS FEATHER_FALLING=4", "sneak alice",
                "join bob 3 10 0", "wear bob DIAMOND_BOOTS", "sneak bob",
                "join carol 6 4 0", "wear carol DIAMOND_BOOTS FEATHER_FALLING=4", "sneak carol");
        // alice is on the ground, bob's boots lack Feather Falling and carol is only four blocks
        // up, so nobody dashes.
        assertVelocity("alice", 0, 0, 0);
        assertVelocity("bob", 0, 0, 0);
        assertVelocity("carol", 0, 0, 0);
        // Five blocks up, a fresh sneak gives carol the full Feather Falling 4 dash.
        run("unsneak carol", "tp carol 6 5 0", "sneak carol");
        assertVelocity("carol", 0, 0.05, 3.85);
    }

    @Test
    void eitherDodgeBlocksTheOtherForThreeSeconds() {
        run("join alice", "wear alice DIAMOND_BOOTS FEATHER_FALLING=1", "sneak alice", "jump alice",
                "unsneak alice", "tp alice 0 10 0", "sneak alice");
        // The air dash is refused, and alice keeps her ground dash along +z.
        assertVelocity("alice", 0, 0.15, 1.4);
        run("join bob 5 10 0", "wear bob DIAMOND_BOOTS FEATHER_FALLING=1", "sneak bob", "tp bob 5 0 0", "jump bob");
        // On the ground bob gets only the plain 0.42 jump and keeps the 1.75 from his air dash.
        assertVelocity("bob", 0, 0.42, 1.75);
        pause(3100);
        run("unsneak alice", "sneak alice");
        assertVelocity("alice", 0, 0.05, 1.75);
    }
}
