/*
 * Runs a crossbow version of the same scheme: sneak plus right-click cycles through three
 * abilities, and the swap-hands key casts the selected one. The only gate is aura level 7, with no
 * aura type, gauge or cooldown checks. The three abilities only send chat messages. The selected
 * index per player is the only state, shared by cycleSpell and executeSelectedSpell.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class WeaponAbilityTemplate implements Listener {

    private final KnightsDuelPlugin plugin;
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * Names are used only for the title. Casting switches on the index, so this order pairs each
     * name with a trigger method.
     */
    private final String[] spellNames = {"Spell One", "Spell Two", "Spell Three"};

    public WeaponAbilityTemplate(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        return color != null ? color : Color.WHITE; // Defaults to white if null
    }

    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        // New players start at 0, so their first cycle selects "Spell Two".
        index = (index + 1) % spellNames.length;
        selectedSpellIndex.put(uuid, index);
        String spellName = spellNames[index];

        player.showTitle(Title.title(
                Component.empty(),
                Component.text("✨ Selected Ability: " + spellName, NamedTextColor.AQUA)
        ));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8F, 1.4F);
    }

    public void executeSelectedSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        // An index outside 0 to 2 matches no case and does nothing.
        switch (index) {
            case 0:
                triggerSpellOne(player, profile);
                break;
            case 1:
                triggerSpellTwo(player, profile);
                break;
            case 2:
                triggerSpellThree(player, profile);
                break;
        }
    }

    @EventHandler
    public void onWeaponInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        if (mainHand.getType() != Material.CROSSBOW) return;

        // The profile is built for every crossbow interaction, even when the player is not
        // sneaking.
        AuraProfile profile = new AuraProfile(player);

        if (player.isSneaking()) {
            Action action = event.getAction();

            if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                // Unlike the trident handler, this cancels before the level check, so under-level
                // players also lose the normal sneak right-click. The off-hand event is cancelled
                // but does not cycle.
                event.setCancelled(true);
                if (event.getHand() != EquipmentSlot.HAND) return;

                if (profile.getLevel() >= 7) {
                    cycleSpell(player);
                } else {
                    player.sendMessage(Component.text("❌ You need Aura Level 7 to unlock weapon abilities!", NamedTextColor.RED));
                }
            }
        }
    }

    @EventHandler
    public void onAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        if (mainHand.getType() != Material.CROSSBOW) return;

        AuraProfile profile = new AuraProfile(player);
        // Cancelled before the level check, so holding a crossbow always blocks the hand swap.
        event.setCancelled(true);

        if (profile.getLevel() >= 7) {
            executeSelectedSpell(player, profile);
        } else {
            player.sendMessage(Component.text("❌ You need Aura Level 7 to use weapon abilities!", NamedTextColor.RED));
        }
    }

    // --- Spell Implementations ---

    private void triggerSpellOne(Player player, AuraProfile profile) {
        player.sendMessage(Component.text("Casted Spell One!", NamedTextColor.GREEN));
    }

    private void triggerSpellTwo(Player player, AuraProfile profile) {
        player.sendMessage(Component.text("Casted Spell Two!", NamedTextColor.GREEN));
    }

    private void triggerSpellThree(Player player, AuraProfile profile) {
        player.sendMessage(Component.text("Casted Spell Three!", NamedTextColor.GREEN));
    }
}
