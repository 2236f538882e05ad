/*
 * Gives dagger holders who have the ASSASIN aura at level 5 or above a set of moves. A sneaking
 * right-click cycles a per-player spell index. Swapping hands casts the selected spell once its
 * per-move cooldown allows; each spell spends part of the aura gauge and clears its cooldown again
 * if the gauge is short. Crimson Razor Dash opens a 3-second window in which a sneaking left-click
 * fires Razor Slash, and a sneaking jump releases a blinding smoke puff. Cooldowns, the selected
 * spell and the recast window live in UUID-keyed maps that persist between events; Dash and
 * Evisceration run their effects over later ticks through scheduled tasks.
 */
package com.example.knightsduel.weapons;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;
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
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.FluidCollisionMode;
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
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class DaggerAuraListener implements Listener {
    private final KnightsDuelPlugin plugin;

    // Track cooldowns for weapon moves
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    // Razor Dash double-tap tracking
    private final Map<UUID, Long> razorDashRecastMap = new HashMap<>();

    // Current selected spell per player
    private final Map<UUID, Integer> selectedSpells = new HashMap<>();
    /**
     * The switch in onSwapHand matches these exact strings, and cycleSpell wraps over the array
     * length, so renaming or adding an entry means changing both.
     */
    private final String[] spells = {"Crimson Razor Dash", "Evisceration", "Sneak and Cut"};

    public DaggerAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isDagger(ItemStack item) {
        // Only the presence of the dagger tier key as a string is checked; its value is never
        // read.
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_DAGGER_TIER, PersistentDataType.STRING);
    }

    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        // Creating the inner map first ensures the get calls below never return null.
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUse < cooldownMillis) {
            // Example: with an 8000 ms cooldown and the last use 2500 ms ago, (8000 - 2500) / 1000
            // + 1 = 6s is shown. The message is sent here, so callers act only on the boolean.
            long remainingSec = ((cooldownMillis - (now - lastUse)) / 1000L) + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }

        // The move is stamped as used before the spell checks its gauge; each spell method removes
        // this entry again if the gauge is short.
        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int current = selectedSpells.getOrDefault(uuid, 0);
        // Wraps 0 → 1 → 2 → 0. A player with no entry counts as 0 (Crimson Razor Dash), so the
        // first cycle selects Evisceration.
        current = (current + 1) % spells.length;
        selectedSpells.put(uuid, current);
        
        player.showTitle(Title.title(
            Component.empty(),
            Component.text("🗡️ Selected Spell: " + spells[current], NamedTextColor.RED, TextDecoration.BOLD)
        ));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
    }

    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isDagger(mainHand)) return;
        // The dagger must be in the main hand and the player sneaking at the moment of the jump,
        // followed by the same level and aura gates as the other moves.
        if (!player.isSneaking()) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getLevel() < 5) return;
        if (profile.getAuraType() != AuraProfile.AuraType.ASSASIN) return;

        // Aura-colored smoke
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.2f);
        Location loc = player.getLocation();
        
        // Dense puff of smoke
        loc.getWorld().spawnParticle(Particle.DUST, loc, 35, 1.2, 0.4, 1.2, 0.05, dust);
        loc.getWorld().playSound(loc, Sound.ENTITY_BLAZE_SHOOT, 0.8f, 0.5f);

        // Apply blindness to nearby entities
        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 3.0, 3.0, 3.0)) {
            if (entity instanceof LivingEntity) {
                LivingEntity target = (LivingEntity) entity;
                if (!target.equals(player)) {
                    target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 60, 0));
                }
            }
        }
    }

    @EventHandler
    public void onDaggerInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isDagger(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // Players below level 5 or without the ASSASIN aura fall through silently here, unlike in
        // onSwapHand, which messages them.
        if (profile.getLevel() < 5 || profile.getAuraType() != AuraProfile.AuraType.ASSASIN) return;

        Action action = event.getAction();

        // Sneaking Right-Click: Cycle Selected Spell
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so calls for both hands are cancelled,
            // but only the main-hand call cycles; one click therefore moves one step.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            cycleSpell(player);
        }
        // Sneaking Left-Click: "Razor Slash" Recast (following Crimson Razor Dash within 3s)
        else if (player.isSneaking() && (action == Action.LEFT_CLICK_AIR || action == Action.LEFT_CLICK_BLOCK)) {
            long now = System.currentTimeMillis();
            // The stamp must be under 3000 ms old. An expired stamp stays in the map and just
            // fails this test, and a sneaking left-click without a valid window is left
            // uncancelled.
            if (razorDashRecastMap.containsKey(player.getUniqueId()) &&
                    now - razorDashRecastMap.get(player.getUniqueId()) < 3000L) {
                event.setCancelled(true);
                // The stamp is removed before the slash, so a second sneaking left-click in the
                // same window does nothing.
                razorDashRecastMap.remove(player.getUniqueId());
                executeRazorSlashRecast(player, profile);
            }
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isDagger(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // When either gate fails, the hand swap goes ahead normally, because the event is only
        // cancelled once both pass.
        if (profile.getLevel() < 5) {
            player.sendMessage(Component.text("⚠️ Assassin aura requires Level 5+", NamedTextColor.RED));
            return;
        }
        if (profile.getAuraType() != AuraProfile.AuraType.ASSASIN) {
            player.sendMessage(Component.text("⚠️ This weapon requires the Assassin aura!", NamedTextColor.RED));
            return;
        }

        // Cancelling keeps the dagger in the main hand instead of swapping it to the off hand.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        String spell = spells[selectedSpells.getOrDefault(uuid, 0)];

        // Cooldowns are 8 s, 12 s and 14 s. The name passed to isCooldownReady is also the key
        // each spell removes when its gauge is short, so the strings must stay identical.
        switch (spell) {
            case "Crimson Razor Dash":
                if (isCooldownReady(player, "Crimson Razor Dash", 8000L)) {
                    executeCrimsonRazorDash(player, profile);
                }
                break;
            case "Evisceration":
                if (isCooldownReady(player, "Evisceration", 12000L)) {
                    executeEvisceration(player, profile);
                }
                break;
            case "Sneak and Cut":
                if (isCooldownReady(player, "Sneak and Cut", 14000L)) {
                    executeSneakAndCut(player, profile);
                }
                break;
        }
    }

    // Spell 1: Crimson Razor Dash
    private void executeCrimsonRazorDash(Player player, AuraProfile profile) {
        // At this point the cooldown has already been recorded by isCooldownReady, so a short
        // gauge lifts it again.
        if (!profile.consumeGauge(0.25f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Crimson Razor Dash!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Crimson Razor Dash");
            return;
        }

        // Particle setup
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        // Dash in view direction
        Vector dashDir = player.getEyeLocation().getDirection().normalize().multiply(1.8).setY(0.2);
        player.setVelocity(dashDir);
        
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PHANTOM_FLAP, 1.2f, 1.6f);
        player.sendMessage(Component.text("⚡ CRIMSON RAZOR DASH!", NamedTextColor.RED, TextDecoration.BOLD));

        // Unlock Razor Slash recast window (3s)
        razorDashRecastMap.put(player.getUniqueId(), System.currentTimeMillis());
        player.sendMessage(Component.text("⚡ Left-Click again within 3s to trigger Razor Slash!", NamedTextColor.RED));

        // Let's run particle and damage tracking over 6 ticks
        new BukkitRunnable() {
            int ticks = 0;
            // Each target is slashed once per dash, however many of the six ticks it stays close.
            final Set<Entity> slashed = new HashSet<>();
            @Override
            public void run() {
                ticks++;
                Location pLoc = player.getLocation();
                
                // Give Invisibility + Speed
                player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 120, 4));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 120, 5));
                
                // Afterimage trails
                pLoc.getWorld().spawnParticle(Particle.DUST, pLoc.clone().add(0, 0.8, 0), 8, 0.3, 0.3, 0.3, 0.0, dust);

                // Slash anything in proximity
                for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity) {
                        LivingEntity target = (LivingEntity) entity;
                        if (!target.equals(player) && slashed.add(target)) {
                            target.setNoDamageTicks(0);
                            target.damage(6.0, player); // 3 hearts instant damage
                            target.addPotionEffect(new PotionEffect(PotionEffectType.WITHER, 120, 1));
                        }
                    }
                }

                if (ticks >= 6) {
                    this.cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // Recasted Razor Slash
    private void executeRazorSlashRecast(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);
        
        Location origin = player.getLocation();
        origin.getWorld().playSound(origin, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.5f, 1.4f);
        origin.getWorld().playSound(origin, Sound.ITEM_TRIDENT_HIT, 1.2f, 0.8f);

        // Spin AOE around the player
        for (double angle = 0; angle < 2 * Math.PI; angle += Math.PI / 8.0) {
            double x = 2.2 * Math.cos(angle);
            double z = 2.2 * Math.sin(angle);
            Location particleLoc = origin.clone().add(x, 1.0, z);
            particleLoc.getWorld().spawnParticle(Particle.DUST, particleLoc, 2, dust);
        }

        // A single pass, so each living entity within 3 blocks horizontally and 2 vertically of
        // the player's feet is struck once for 10.
        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 3.0, 2.0, 3.0)) {
            if (entity instanceof LivingEntity) {
                LivingEntity target = (LivingEntity) entity;
                if (!target.equals(player)) {
                    target.setNoDamageTicks(0);
                    target.damage(10.0, player); // 5 hearts burst!

                    // Launch them back gently
                    Vector launch = target.getLocation().toVector().subtract(origin.toVector()).normalize().multiply(0.8).setY(0.3);
                    target.setVelocity(launch);
                }
            }
        }
    }

    // Spell 2: Evisceration
    private void executeEvisceration(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.35f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Evisceration!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Evisceration");
            return;
        }

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.8f);
        player.sendMessage(Component.text("🗡️ EVISCERATION!", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // Runs at once and then every 2 ticks. ticks rises by 2 per run, so the finisher comes on
        // the 12th run, 22 ticks after the first.
        new BukkitRunnable() {
            int ticks = 0;
            LivingEntity primaryTarget = null;

            @Override
            public void run() {
                ticks += 2;
                Location pLoc = player.getLocation();
                Vector dir = pLoc.getDirection().normalize();

                // Spawn slashes ahead of player
                Location front = pLoc.clone().add(dir.clone().multiply(1.5)).add(0, 1.2, 0);
                front.getWorld().spawnParticle(Particle.CRIT, front, 6, 0.3, 0.3, 0.3, 0.1);
                front.getWorld().spawnParticle(Particle.DUST, front, 4, 0.2, 0.2, 0.2, 0.05, dust);
                front.getWorld().playSound(front, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 0.8f, 1.6f);

                // Damage nearby and lock onto primary target
                for (Entity entity : pLoc.getWorld().getNearbyEntities(front, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity) {
                        LivingEntity target = (LivingEntity) entity;
                        if (!target.equals(player)) {
                            // The first living entity found in any run becomes the finisher's
                            // target and stays locked even if it leaves the area.
                            if (primaryTarget == null) {
                                primaryTarget = target;
                            }
                            target.setNoDamageTicks(0);
                            target.damage(2.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 1));
                        }
                    }
                }

                // After 24 ticks (1.2s), teleport behind and finish with a blast
                if (ticks >= 24) {
                    // cancel only stops later runs; the rest of this run still carries out the
                    // finisher.
                    this.cancel();
                    // If nothing was ever hit, or the locked target has died or been removed, the
                    // spell ends with no teleport and no finisher.
                    if (primaryTarget != null && primaryTarget.isValid()) {
                        // Teleport player directly behind the target
                        Location backLoc = primaryTarget.getLocation().subtract(primaryTarget.getLocation().getDirection().normalize().multiply(1.2));
                        backLoc.setDirection(primaryTarget.getLocation().getDirection());
                        player.teleport(backLoc);

                        // Massive Backstab impact
                        primaryTarget.setNoDamageTicks(0);
                        primaryTarget.damage(24.0, player); // 12 hearts!
                        primaryTarget.getWorld().playSound(primaryTarget.getLocation(), Sound.ITEM_TRIDENT_HIT_GROUND, 1.5f, 0.6f);
                        primaryTarget.getWorld().spawnParticle(Particle.DUST, primaryTarget.getLocation().add(0, 1.0, 0), 40, 0.3, 0.5, 0.3, 0.0, dust);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    // Spell 3: Sneak and Cut
    private void executeSneakAndCut(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Sneak and Cut!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Sneak and Cut");
            return;
        }

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);

        Location startLoc = player.getLocation();
        Vector dir = startLoc.getDirection().normalize();

        // Applying burst
        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.8f);
        player.getWorld().playSound(startLoc, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.4f);
        player.sendMessage(Component.text("🗡️ SNEAK AND CUT: 15-Block Super Dash Activated!", NamedTextColor.DARK_GRAY, TextDecoration.BOLD));

        // Give Invisibility/Speed II for 13 seconds (260 ticks)
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 260, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 260, 1, false, false, true));

        // Raycast to stop at walls
        double maxDist = 15.0;
        // Traced from the eye along the look direction, ignoring fluids and passable blocks.
        RayTraceResult blockRay = player.getWorld().rayTraceBlocks(player.getEyeLocation(), dir, maxDist, FluidCollisionMode.NEVER, true);
        if (blockRay != null && blockRay.getHitPosition() != null) {
            maxDist = player.getEyeLocation().toVector().distance(blockRay.getHitPosition());
            // Example: a wall hit 6.2 blocks away gives maxDist 5.7, and any hit closer than 1.5
            // blocks still leaves 1.0.
            maxDist = Math.max(1.0, maxDist - 0.5); // Stop 0.5 blocks away from collision block
        }

        // High velocity launch
        Vector dashVel = dir.clone().multiply(2.8).setY(0.1);
        // The launch only moves the player. The damage below is applied at once along the computed
        // line, not as the player actually travels.
        player.setVelocity(dashVel);

        // Trace along trail, checking entities and drawing trail path
        Location currentLoc = startLoc.clone();
        Set<Entity> cut = new HashSet<>();
        // Each step advances 0.5 first, starting from the feet, though the distance was measured
        // from the eye. maxDist 15 gives 31 samples reaching 15.5 blocks, and 5.7 gives 12 samples
        // reaching 6.0.
        for (double d = 0; d <= maxDist; d += 0.5) {
            currentLoc.add(dir.clone().multiply(0.5));
            // High slash trail particles
            currentLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, currentLoc.clone().add(0, 1.0, 0), 1, 0.1, 0.1, 0.1, 0.0);
            currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc.clone().add(0, 1.0, 0), 3, 0.2, 0.2, 0.2, 0.0, dust);

            // Damage each entity along the path once, ignoring invulnerability frames
            for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                if (entity instanceof LivingEntity) {
                    LivingEntity target = (LivingEntity) entity;
                    // The cut set limits each entity to one 14-damage hit, even though the
                    // 1.5-block boxes of neighbouring samples overlap heavily.
                    if (!target.equals(player) && cut.add(target)) {
                        target.setNoDamageTicks(0);
                        target.damage(14.0, player); // 7 hearts
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.0f, 1.2f);
                    }
                }
            }
        }
    }
}
