/*
 * Checks the generic crossbow ability template. A hand swap casts the selected spell at no gauge
 * cost and keeps the crossbow in hand. Cycling steps through three spells and wraps back to the
 * first, and level 7 gates both cycling and casting. Marksman and Gunner auras end with their own
 * selection titles, and weapons other than the crossbow pass through untouched.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;

/** alice is a MAGE, so no crossbow aura listener answers besides the template. */
class WeaponAbilityTemplateTest extends ArenaTest {

    @Test
    void fCastsSpellOneFreeAndKeepsTheCrossbow() {
        run("join alice", "command alice aura MAGE 7", "give alice CROSSBOW", "swap alice");
        assertEquals("Casted Spell One!", lastTold("alice"));
        assertEquals(Material.CROSSBOW, holding("alice"));
        assertEquals(1.0f, gauge("alice"));
    }

    @Test
    void cyclingSelectsSpellTwoThreeAndWrapsToOne() {
        run("join alice", "command alice aura MAGE 7", "give alice CROSSBOW");
        for (int i = 0; i < 3; i++) {
            cycle("alice", 1);
            run("swap alice");
        }
        // Skips the single earlier message alice holds. Each cycle sends a title line before its
        // cast message, and the third cycle wraps back to Spell One.
        assertEquals(List.of("title: ✨ Selected Ability: Spell Two", "Casted Spell Two!",
                "title: ✨ Selected Ability: Spell Three", "Casted Spell Three!",
                "title: ✨ Selected Ability: Spell One", "Casted Spell One!"), told("alice").subList(1, 7));
    }

    @Test
    void belowLevelSevenNothingCyclesOrCastsButTheSwapIsStillBlocked() {
        run("join alice", "command alice aura MAGE 6", "give alice CROSSBOW");
        cycle("alice", 1);
        assertEquals("❌ You need Aura Level 7 to unlock weapon abilities!", lastTold("alice"));
        run("swap alice");
        assertEquals("❌ You need Aura Level 7 to use weapon abilities!", lastTold("alice"));
        // Unlike the aura refusals in the other tests, this level refusal still blocks the swap,
        // so the crossbow stays in hand.
        assertEquals(Material.CROSSBOW, holding("alice"));
        // Raising the level to 7 is enough for the very next swap to cast.
        run("command alice aura MAGE 7", "swap alice");
        assertEquals("Casted Spell One!", lastTold("alice"));
    }

    @Test
    void aMarksmansAndAGunnersOwnTitleComesLast() {
        run("join alice", "command alice aura MARKSMAN 7", "give alice CROSSBOW",
                "join bob 0 0 5", "command bob aura GUNNER 7", "give bob CROSSBOW");
        cycle("alice", 1);
        cycle("bob", 1);
        // The aura's own title is the last message after cycling, so it is what lastTold returns
        // rather than the generic title.
        assertEquals("title: 🎯 Selected Marksman Ability: Gunpowder Marker", lastTold("alice"));
        assertEquals("title: 🎯 Selected Gunner Ability: Recoil Dash", lastTold("bob"));
    }

    @Test
    void otherWeaponsAreLeftAlone() {
        run("join alice", "command alice aura MAGE 7", "give alice BOW", "swap alice");
        // The bow is swapped out of the main hand, and alice has only her one earlier message, so
        // the template sent nothing.
        assertEquals(Material.AIR, holding("alice"));
        assertEquals(1, told("alice").size());
    }
}
