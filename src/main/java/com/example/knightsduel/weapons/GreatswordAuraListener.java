/*
 * Adds three spells for players holding an item tagged with the greatsword tier key whose aura is
 * BERSERKER at level 7 or higher. Sneaking and right-clicking cycles the selected spell, and the
 * swap-hands key casts it. Two UUID-keyed maps hold each player's selected index and, for each
 * spell name, the time of the last accepted cast. A cast first passes isCooldownReady, which
 * records the current time. The spell method then spends gauge, and if the gauge is short it
 * removes that record so no cooldown is left behind. The spells are a leap and slam, a pull of up
 * to five entities, and an instant ring of damage with absorption.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Berserker Aura Greatsword Listener handling:
 *   1. Shift + Right-Click to select spell (title display)
 *   2. F Press (PlayerSwapHandItemsEvent) to launch spell
 *   3. Level 7 requirement and aura gauge consumption
 *   4. Judgement Blade (Leap Slam), Chains of Retribution (Mass Pull), Aegis Maelstrom (AOE sweep)
 */
public class GreatswordAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * The inner map is keyed by the spell-name strings, which are the same literals used in spells
     * and in the switch in onSwapHand.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>(); // Move cooldowns
    private final Map<UUID, Integer> selectedSpells = new HashMap<>();      // Spell index (0: Judgement, 1: Chains, 2: Aegis)
    
    /**
     * The array order sets the cycle order, and a missing selection means index 0, Judgement
     * Blade. The names also serve as switch labels and cooldown keys, so renaming one means
     * changing it in all three places.
     */
    private final String[] spells = {"Judgement Blade", "Chains of Retribution", "Aegis Maelstrom"};

    public GreatswordAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * This passes only when the item's persistent data holds
     * CustomWeaponManager.KEY_GREATSWORD_TIER as a STRING. The material is not checked.
     */
    private boolean isGreatsword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_GREATSWORD_TIER, PersistentDataType.STRING);
    }

    /**
     * When the spell is ready, this both reports it and starts the cooldown by recording the
     * current time. Worked case: a 12000 ms cooldown last used 4500 ms ago leaves 7500 ms, shown
     * as 7 + 1 = 8 s. A spell never used reads as 0, so it is always ready.
     */
    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        // This makes sure the inner map exists. The execute methods call
        // cooldowns.get(uuid).remove(...) without a null check, and they rely on it being there.
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUse < cooldownMillis) {
            long remainingSec = ((cooldownMillis - (now - lastUse)) / 1000) + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }

        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    /**
     * Shift + Right-click cycles spell selection
     */
    public void cycleSpell(Player player) {
        // The first cycle moves from the default 0 to index 1, Chains of Retribution. The title
        // uses the default title timings.
        UUID uuid = player.getUniqueId();
        int current = selectedSpells.getOrDefault(uuid, 0);
        current = (current + 1) % spells.length;
        selectedSpells.put(uuid, current);

        player.showTitle(Title.title(Component.empty(), Component.text("⚔️ Selected Spell: " + spells[current], NamedTextColor.GOLD, TextDecoration.BOLD)));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
    }

    @EventHandler
    public void onGreatswordInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isGreatsword(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // A wrong level or aura returns silently here, whereas onSwapHand sends a message for both
        // cases.
        if (profile.getLevel() < 7 || profile.getAuraType() != AuraProfile.AuraType.BERSERKER) return;

        if (player.isSneaking() && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so both hand copies of the click are
            // suppressed, but only the main-hand copy cycles.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            cycleSpell(player);
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isGreatsword(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // The level and aura rejections return before the cancel, so in those cases the normal
        // item swap still happens.
        if (profile.getLevel() < 7) {
            player.sendMessage(Component.text("⚠️ Berserker aura requires Level 7+", NamedTextColor.RED));
            return;
        }
        if (profile.getAuraType() != AuraProfile.AuraType.BERSERKER) {
            player.sendMessage(Component.text("⚠️ This weapon requires the Berserker aura!", NamedTextColor.RED));
            return;
        }

        // Cancel F from swapping hands
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        int spellIdx = selectedSpells.getOrDefault(uuid, 0);
        String spell = spells[spellIdx];

        // The switch matches the spell's name string rather than its index. Cooldowns are 12 s for
        // Judgement Blade, 10 s for Chains and 8 s for Aegis.
        switch (spell) {
            case "Judgement Blade" -> {
                if (isCooldownReady(player, "Judgement Blade", 12000L)) {
                    executeJudgementBlade(player, profile);
                }
            }
            case "Chains of Retribution" -> {
                if (isCooldownReady(player, "Chains of Retribution", 10000L)) {
                    executeChainsOfRetribution(player, profile);
                }
            }
            case "Aegis Maelstrom" -> {
                if (isCooldownReady(player, "Aegis Maelstrom", 8000L)) {
                    executeAegisMaelstrom(player, profile);
                }
            }
        }
    }

    private void executeJudgementBlade(Player player, AuraProfile profile) {
        // The cooldown is already recorded at this point, so a short gauge lifts it again.
        if (!profile.consumeGauge(0.35f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Judgement Blade!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Judgement Blade");
            return;
        }

        // If the profile has no aura color, red is used for the dust.
        Color color = profile.getAuraColor();
        if (color == null) color = Color.RED;
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        Location origin = player.getLocation();
        player.getWorld().playSound(origin, Sound.ITEM_TRIDENT_THUNDER, 1.0f, 0.8f);
        player.sendMessage(Component.text("⚔️ JUDGEMENT BLADE!", NamedTextColor.GOLD, TextDecoration.BOLD));

        // 1. Leap straight up
        player.setVelocity(new Vector(0, 1.2, 0));

        // 2. Per-tick timer that slams the player down on the 10th run
        new BukkitRunnable() {
            // The timer starts 2 ticks after the leap and runs every tick. The end test is checked
            // on every run, including runs before the tenth, so touching ground at any point
            // triggers the impact. Otherwise the impact comes on the 26th run, when ticks exceeds
            // 25.
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                if (ticks == 10) {
                    player.setVelocity(new Vector(0, -2.2, 0));
                }

                if (player.isOnGround() || ticks > 25) {
                    cancel();
                    Location impact = player.getLocation();
                    impact.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, impact, 1);
                    impact.getWorld().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 0.6f);

                    // Crush target entities
                    for (Entity entity : impact.getWorld().getNearbyEntities(impact, 5.0, 3.0, 5.0)) {
                        if (entity instanceof LivingEntity target && !target.equals(player)) {
                            target.setNoDamageTicks(0);
                            target.damage(16.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 255));
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 2L, 1L);
    }

    private void executeChainsOfRetribution(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Chains of Retribution!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Chains of Retribution");
            return;
        }

        Location origin = player.getLocation();
        player.getWorld().playSound(origin, Sound.BLOCK_ANVIL_PLACE, 1.0f, 1.4f);
        player.sendMessage(Component.text("⛓️ CHAINS OF RETRIBUTION!", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // Scan for up to 5 targets within 12 blocks horizontally
        int targetsBound = 0;
        // The box reaches 12 blocks horizontally and 10 vertically. Which five entities are bound
        // depends on the order getNearbyEntities returns them, and the limit is checked before the
        // type test.
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 12.0, 10.0, 12.0)) {
            if (targetsBound >= 5) break;
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                targetsBound++;

                // Pull targets to player with Slow Falling/Slowness
                Vector velToPlayer = origin.toVector().subtract(target.getLocation().toVector()).normalize().multiply(1.6).setY(0.35);
                target.setVelocity(velToPlayer);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 255)); // Chained down (5s)
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 255)); // Bound in air (5s)
                target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 100, 2)); // Wither III (5s)
            }
        }
    }

    private void executeAegisMaelstrom(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.25f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Aegis Maelstrom!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Aegis Maelstrom");
            return;
        }

        Location origin = player.getLocation();
        player.getWorld().playSound(origin, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.5f);
        player.sendMessage(Component.text("🛡️ AEGIS MAELSTROM!", NamedTextColor.RED, TextDecoration.BOLD));

        // Sweep blast around the player (4.5 blocks horizontally)
        origin.getWorld().spawnParticle(Particle.SWEEP_ATTACK, origin.clone().add(0, 1, 0), 12, 1.5, 0.5, 1.5, 0.1);

        // Entities within 4.5 blocks horizontally and 3 vertically take 16 damage. No-damage ticks
        // are reset first, so a target that was just hit still takes it.
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 4.5, 3.0, 4.5)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                target.setNoDamageTicks(0);
                target.damage(16.0, player); // 8 Hearts
            }
        }

        player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 120, 1)); // 6s Absorption shield
    }
}
