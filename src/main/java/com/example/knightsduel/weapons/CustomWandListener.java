/*
 * Turns a left click with a tiered wand in the main hand into an instant arcane bolt.
 * onWandInteract filters the event and hands the tier string to executeArcaneBolt. That method
 * checks for a lockout, then a per-player half-second cooldown, then spends one shot from the
 * tier's budget, and finally casts a ray that damages and pushes living entities. Three UUID-keyed
 * maps carry state between clicks: the time of the last bolt, the shots fired since the last
 * lockout, and when the current lockout ends.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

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
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

public class CustomWandListener implements Listener {
    private final KnightsDuelPlugin plugin;
    /**
     * Written only after both the lockout check and the cooldown check pass, so clicks that are
     * turned away never push it forward.
     */
    private final Map<UUID, Long> attackCooldowns = new HashMap<>();
    /**
     * Reset to 0 when the tier's budget is reached, rather than removed.
     */
    private final Map<UUID, Integer> wandShotCounts = new HashMap<>();
    /**
     * Epoch millisecond at which a player's lockout ends; a missing entry reads as 0, which means
     * not locked.
     */
    private final Map<UUID, Long> wandExhaustionEnd = new HashMap<>();

    private static final long WAND_ATTACK_COOLDOWN_MS = 500L;

    public CustomWandListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onWandInteract(PlayerInteractEvent event) {
        // PlayerInteractEvent can fire once per hand, and only the main-hand call goes on, so one
        // click casts at most one bolt.
        if (event.getHand() != EquipmentSlot.HAND) return;
        
        ItemStack item = event.getItem();
        if (item == null) return;
        
        String tierStr = CustomWeaponListener.getWeaponTier(item, CustomWeaponManager.KEY_WAND_TIER);
        if (tierStr == null) return; // Not a wand
        
        Player player = event.getPlayer();
        Action action = event.getAction();
        
        if (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK) {
            event.setCancelled(true);
            executeArcaneBolt(player, tierStr);
        }
    }

    private void executeArcaneBolt(Player player, String tier) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Check exhaustion
        long exhaustionEnd = wandExhaustionEnd.getOrDefault(uuid, 0L);
        if (now < exhaustionEnd) {
            // Rounds up to whole seconds: 1200 ms left gives 1200/1000 + 1 = 2s, and exactly 2000
            // ms left gives 3s.
            long remainingSec = (exhaustionEnd - now) / 1000L + 1;
            player.sendMessage(Component.text("⚡ Wand is recharging! Locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }
        
        // Attack cooldown
        if (now - attackCooldowns.getOrDefault(uuid, 0L) < WAND_ATTACK_COOLDOWN_MS) {
            // Clicks within 500 ms of the last bolt are dropped silently, with no message and no
            // shot counted.
            return;
        }
        attackCooldowns.put(uuid, now);
        
        Location eyeLoc = player.getEyeLocation();
        Vector dir = eyeLoc.getDirection();
        
        // Calculate damage & limit based on tier
        double damage;
        // An unknown tier string falls back to the IRON values here and in the shot budget below.
        switch (tier) {
            case "IRON":      damage = 4.0;  break;
            case "DIAMOND":   damage = 7.0;  break;
            case "NETHERITE": damage = 10.0; break;
            default: damage = 4.0; break;
        }

        int maxShots;
        switch (tier) {
            case "IRON":      maxShots = 5;  break;
            case "DIAMOND":   maxShots = 10; break;
            case "NETHERITE": maxShots = 15; break;
            default: maxShots = 5; break;
        }
        
        // Update shot count & manage exhaustion
        int currentShots = wandShotCounts.getOrDefault(uuid, 0) + 1;
        // The bolt that reaches the budget still fires. For IRON, shots 1 to 4 are stored; the
        // fifth resets the count to 0 and starts a 2.5 s lockout.
        if (currentShots >= maxShots) {
            // Trigger wand exhaustion
            wandShotCounts.put(uuid, 0);
            // Only NETHERITE gets the 4 s lockout; IRON, DIAMOND and unknown tiers get 2.5 s.
            long cooldownDuration = tier.equals("NETHERITE") ? 4000L : 2500L;
            wandExhaustionEnd.put(uuid, now + cooldownDuration);
            player.sendMessage(Component.text("⚠️ Mana Depleted! Wand needs to recharge for " + (cooldownDuration/1000.0) + "s", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_DEPLETE, 1.0f, 0.6f);
        } else {
            wandShotCounts.put(uuid, currentShots);
        }

        // Prepare Particle Dust based on aura type color
        AuraProfile profile = new AuraProfile(player);
        Color auraColor = profile.getAuraColor();
        Particle.DustOptions customDust = new Particle.DustOptions(auraColor, 1.3f);

        // Play casting effects
        player.getWorld().spawnParticle(Particle.DUST, eyeLoc, 5, 0.1, 0.1, 0.1, 0.05, customDust);
        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 0.6f, 1.5f);

        // Ray-casting steps: check every 0.5 blocks up to 20 range
        Set<LivingEntity> hitEntities = new HashSet<>();
        // 40 samples from 0.0 to 19.5 blocks along the look direction; a solid block stops the bolt.
        for (double distance = 0.0; distance < 20.0; distance += 0.5) {
            Location pLoc = eyeLoc.clone().add(dir.clone().multiply(distance));
            // The block test comes before particles and damage, so nothing is drawn or hit at or
            // past the first solid block.
            if (pLoc.getBlock().getType().isSolid()) break;
            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.1, 0.1, 0.1, 0.02, customDust);

            // Search nearby entities on this step
            for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 0.6, 0.6, 0.6)) {
                if (entity instanceof LivingEntity) {
                    LivingEntity target = (LivingEntity) entity;
                    // Set.add returns false for a target already struck, so each entity is damaged
                    // at most once per bolt; the caster is skipped.
                    if (!target.equals(player) && hitEntities.add(target)) {
                        // Deal Damage
                        target.setNoDamageTicks(0);
                        target.damage(damage, player);
                        // impact particles
                        target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 10, 0.2, 0.2, 0.2, 0.1, customDust);
                        
                        // Add slight knockback
                        Vector kb = dir.clone().multiply(0.6).setY(0.2);
                        target.setVelocity(target.getVelocity().add(kb));
                    }
                }
            }
        }
    }
}
