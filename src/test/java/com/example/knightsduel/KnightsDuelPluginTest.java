/*
 * Checks the plugin as a whole: the listeners it registers, and that a sneak right-click counts
 * once when Paper also reports it for the off hand. It also covers the /aura and /duel commands
 * with their refusals. Results are read back from the profile, the duel state and what each player
 * was told.
 */
package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.junit.jupiter.api.Test;

class KnightsDuelPluginTest extends ArenaTest {

    @Test
    void startRegistersEveryListenerAndTheControlsReachThem() {
        // Listeners are compared by simple class name against a set of 22, so a missing or
        // unexpected one fails.
        Set<String> registered = server.listeners().stream().map(l -> l.getClass().getSimpleName()).collect(Collectors.toSet());
        assertEquals(Set.of("AuraBow", "AxeAura", "CrossbowAura", "DodgeMechanic", "ElvenBow", "GunnerAura", "MaceAura",
                "SpearAbilities", "SwordAura", "TridentAura", "WeaponAbilityTemplate", "CustomWandListener",
                "DaggerAuraListener", "ElementalistAuraListener", "FreestyleAuraListener", "GreatswordAuraListener",
                "HeavyLancer", "MageAuraListener", "ThunderingAura", "VikingAxeaura", "WarlockAuraListener",
                "WarriorAura"), registered);

        // A level 7 AXEAURA player's sneak right-click and swap reach the axe listener: the swap
        // casts Trench Runner, lifting alice 1.5 and taking 10%.
        run("join alice", "command alice aura AXEAURA 7", "give alice IRON_AXE", "sneak alice", "rightclick alice", "swap alice");
        assertEquals("title: Trench Runner", lastTold("alice"));
        assertEquals(1.5, player("alice").getVelocity().getY(), 1e-9);
        assertEquals(0.9f, gauge("alice"), 1e-6);
    }

    @Test
    void aClickThatPaperAlsoReportsForTheOffHandCyclesOnce() {
        String[] weapons = {"AURABOW BOW", "ELVENBOW BOW", "MARKSMAN CROSSBOW", "GUNNER CROSSBOW", "AXEAURA IRON_AXE",
                "VIKING IRON_AXE", "STORM IRON_AXE", "VOIDER MACE", "TIDAL TRIDENT", "SPEAR IRON_SPEAR", "LANCER IRON_SPEAR",
                "SWORD_AURA DIAMOND_SWORD knightsduel:blade=1", "FREESTYLE DIAMOND_SWORD knightsduel:blade=1",
                "WARRIOR IRON_SWORD knightsduel:blade=1", "MAGE BLAZE_ROD knightsduel:wand_tier=IRON",
                "ELEMENTALIST BLAZE_ROD knightsduel:wand_tier=IRON", "WARLOCK BLAZE_ROD knightsduel:wand_tier=IRON",
                "ASSASIN IRON_SWORD knightsduel:dagger_tier=IRON", "BERSERKER NETHERITE_SWORD knightsduel:greatsword_tier=IRON"};
        for (String weapon : weapons) {
            // Splitting at the first space only keeps the item and its tag together: "MAGE
            // BLAZE_ROD knightsduel:wand_tier=IRON" gives "MAGE" and "BLAZE_ROD
            // knightsduel:wand_tier=IRON".
            String[] aura = weapon.split(" ", 2);
            // Two players per aura, such as MAGE1 and MAGE2, get the same setup and click.
            for (String name : new String[] {aura[0] + "1", aura[0] + "2"}) {
                run("join " + name, "command " + name + " aura " + aura[0] + " 7", "give " + name + " " + aura[1],
                        "sneak " + name, "rightclick " + name);
            }
            // Paper may report the same click once more, for the off hand
            server.callEvent(new PlayerInteractEvent(player(aura[0] + "2"), Action.RIGHT_CLICK_BLOCK, null, EquipmentSlot.OFF_HAND));
            // Only the second player got the extra off-hand event, so equal message lists show it
            // changed nothing; the aura name labels a failure.
            assertEquals(told(aura[0] + "1"), told(aura[0] + "2"), aura[0]);
        }
    }

    @Test
    void auraCommandSetsTypeAndLevelAndFillsTheGauge() {
        // The lower-case "warlock" is accepted as a type.
        run("join alice", "command alice aura warlock 7");
        // The gauge is lowered so the next command visibly refills it; a fresh AuraProfile over
        // the same player sees the change, so the state stays with the player.
        new AuraProfile(player("alice")).setGauge(0.2f);
        run("command alice aura MAGE 9");
        AuraProfile profile = new AuraProfile(player("alice"));
        assertEquals(AuraProfile.AuraType.MAGE, profile.getAuraType());
        assertEquals(9, profile.getLevel());
        assertEquals(1.0f, profile.getGauge());
    }

    @Test
    void auraCommandRefusesBadInputAndLeavesTheProfile() {
        run("join alice", "command alice aura MAGE 7");
        run("command alice aura PIRATE 7");
        // Each bad form gets its own reply: an unknown type, a level that is not a whole number,
        // and a missing level.
        assertEquals("❌ Unknown aura type: PIRATE", lastTold("alice"));
        run("command alice aura WARLOCK seven");
        assertEquals("❌ The level must be a whole number!", lastTold("alice"));
        run("command alice aura WARLOCK");
        assertEquals("Usage: /aura <type> <level>", lastTold("alice"));
        // None of them touches the MAGE level 7 profile.
        assertEquals(AuraProfile.AuraType.MAGE, new AuraProfile(player("alice")).getAuraType());
        assertEquals(7, new AuraProfile(player("alice")).getLevel());
    }

    @Test
    void commandsNeedAPlayer() {
        StringBuilder told = new StringBuilder();
        // A sender that is not a player; only Component messages are recorded, as plain text, so
        // the reply is expected on that overload.
        CommandSender console = new CommandSender() {
            @Override
            public void sendMessage(String message) {
            }

            @Override
            public void sendMessage(Component message) {
                told.append(PlainTextComponentSerializer.plainText().serialize(message));
            }

            @Override
            public String getName() {
                return "CONSOLE";
            }
        };
        server.dispatchCommand(console, "aura MAGE 7");
        assertEquals("❌ Only players can use this command!", told.toString());
    }

    @Test
    void duelStartsAndEndsForBothPlayers() {
        run("join alice", "join bob 0 0 5", "join carol 0 0 9", "command alice duel bob");
        // The duel binds alice and bob only, and bob, the challenged player, is told it started.
        assertTrue(plugin.isInDuel(player("alice")));
        assertTrue(plugin.isInDuel(player("bob")));
        assertFalse(plugin.isInDuel(player("carol")));
        assertEquals("⚔️ Duel started: alice vs bob!", lastTold("bob"));

        // Either side can end it, and ending releases both.
        run("command bob duel end");
        assertFalse(plugin.isInDuel(player("alice")));
        assertFalse(plugin.isInDuel(player("bob")));
        assertEquals("🏳️ The duel is over.", lastTold("alice"));
    }

    @Test
    void duelRefusesYourselfAndAnyoneAlreadyInADuel() {
        run("join alice", "join bob 0 0 5", "join carol 0 0 9", "command alice duel bob", "command carol duel bob");
        // Refusals in turn: a target already dueling, oneself, a challenger already dueling, and
        // ending without a duel.
        assertEquals("❌ bob is already in a duel!", lastTold("carol"));
        run("command carol duel carol");
        assertEquals("❌ You can't duel yourself!", lastTold("carol"));
        run("command alice duel carol");
        assertEquals("❌ You are already in a duel!", lastTold("alice"));
        run("command carol duel end");
        assertEquals("❌ You are not in a duel!", lastTold("carol"));
        run("command alice duel end");
        // Ending from alice's side frees bob too, so bob's own end then finds no duel.
        assertFalse(plugin.isInDuel(player("alice")));
        assertFalse(plugin.isInDuel(player("bob")));
        run("command bob duel end");
        assertEquals("❌ You are not in a duel!", lastTold("bob"));
    }

    @Test
    void duelRefusesAnOfflineTargetAndAnEndWithoutADuel() {
        run("join alice", "command alice duel nobody");
        // An unknown name is refused and starts no duel, and a bare /duel gets the usage line.
        assertEquals("❌ Player not found: nobody", lastTold("alice"));
        assertFalse(plugin.isInDuel(player("alice")));
        run("command alice duel end");
        assertEquals("❌ You are not in a duel!", lastTold("alice"));
        run("command alice duel");
        assertEquals("Usage: /duel <player> | /duel end", lastTold("alice"));
    }
}
