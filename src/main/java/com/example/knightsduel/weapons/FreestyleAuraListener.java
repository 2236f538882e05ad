/*
 * Adds three sword moves for players whose aura type is FREESTYLE and whose main-hand item is a
 * sword carrying item meta. Sneaking and right-clicking cycles the selected move, which needs
 * level 7. Pressing the swap-hands key runs the selected move through executeAbility. Three
 * UUID-keyed maps hold each player's state: the selected index, the set of move indices used since
 * the last reset, and the time when exhaustion ends. Each cast spends 10% of the aura gauge. Once
 * every move in ABILITY_NAMES has been used, the set is cleared and all moves lock for 5 to 7
 * seconds.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.time.Duration;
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
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class FreestyleAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;

    // Tracks active combat move index per player
    private final Map<UUID, Integer> activeAbilityIndex = new HashMap<>();

    // Tracks exhaustion lockout end time for each player after a full combo rotation
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();

    // Tracks distinct ability combos executed inside the active rotation window
    private final Map<UUID, Set<Integer>> usedAbilitiesInRotation = new HashMap<>();

    /**
     * Array positions must match the switch cases 0, 1 and 2 in executeAbility. The array length
     * sets both the cycling modulus and the number of distinct moves that completes a rotation.
     */
    private static final String[] ABILITY_NAMES = {
            "Phantom Flurry",
            "Vampiric Slash",
            "Strong Slash"
    };

    public FreestyleAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only items that have meta pass, so a plain sword with no meta is rejected. Any material
     * whose enum name ends in "_SWORD" is accepted, whatever its tier.
     */
    private boolean isSword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String typeName = item.getType().name();
        return typeName.endsWith("_SWORD");
    }

    // ================================================================
    //  SHIFT-CLICK ABILITY CYCLING UI
    // ================================================================
    public void cycleAbility(Player player) {
        // A player with no entry counts as being on index 0, so the first cycle selects index 1
        // (Vampiric Slash). From index 2, (2 + 1) % 3 = 0 wraps back to Phantom Flurry.
        UUID uuid = player.getUniqueId();
        int currentIndex = activeAbilityIndex.getOrDefault(uuid, 0);
        int nextIndex = (currentIndex + 1) % ABILITY_NAMES.length;
        activeAbilityIndex.put(uuid, nextIndex);

        // Ability selection subtitle
        Component abilityMessage = Component.text("⚔", NamedTextColor.GOLD)
                .append(Component.text(ABILITY_NAMES[nextIndex], NamedTextColor.YELLOW, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

        // The title has zero fade-in, stays for 1.25 s and fades out over 0.5 s. The main title is
        // empty, so only the subtitle with the move name shows.
        Title title = Title.title(
                Component.empty(),
                abilityMessage,
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    // ================================================================
    //  COMBAT EXECUTION ENGINE
    // ================================================================
    public void executeAbility(Player player, AuraProfile profile) {
        // The lockout check runs before the gauge charge, so an exhausted player keeps their
        // gauge. Once the 10% is taken, the move runs and its index is counted toward the
        // rotation, even when the move itself finds no target.
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // 1. Check if player is under exhaustion rotation lockout
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        if (now < lockoutEnd) {
            // Integer division truncates and then 1 is added. For example, 2300 ms left gives 2 +
            // 1 = 3 s, and exactly 2000 ms left also shows 3 s.
            long remainingSec = ((lockoutEnd - now) / 1000) + 1;
            player.sendMessage(Component.text("⚡ Exhausted! Freestyle moves locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 2. Verify consumption of 10% Aura gauge
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 3. Execution of selected ability index
        int abilityIndex = activeAbilityIndex.getOrDefault(uuid, 0);
        // Only 0 to 2 can be stored, because cycleAbility reduces the index modulo the array
        // length, so every stored value matches a case.
        switch (abilityIndex) {
            case 0 -> executePhantomFlurry(player);
            case 1 -> executeVampiricSlash(player);
            case 2 -> executeStrongSlash(player);
        }

        // 4. Check if they completed a full rotation
        Set<Integer> usedSet = usedAbilitiesInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // A set ignores repeats. Casting Strong Slash twice and then Phantom Flurry leaves the
        // size at 2, and only a third, distinct move triggers exhaustion.
        usedSet.add(abilityIndex);

        // Count of total combos -> if player runs all 3, they collapse into exhaustion!
        if (usedSet.size() >= ABILITY_NAMES.length) {
            // Clearing the set starts the next rotation at once. The lockout entry is later
            // overwritten rather than removed, and it expires only through the time comparison in
            // step 1.
            usedSet.clear(); // Reset combo sequencing loop

            // Lock them out for between 5 and 7 seconds
            // 5.0 + (Random [0.0, 2.0)) => Range [5.0, 7.0) seconds
            long cooldownDurationMillis = 5000 + (long) (Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            player.sendMessage(Component.text("⚠️ Combo Rotation Exhausted! You are defenseless for " +
                    String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    @EventHandler
    public void onAbilityCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A new AuraProfile is built for every interact event, so level and aura type are read
        // fresh each time.
        AuraProfile profile = new AuraProfile(player);

        if (!isSword(mainHand) || profile.getAuraType() != AuraProfile.AuraType.FREESTYLE) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so the off-hand copy of a click is
            // also suppressed. Only the main-hand copy cycles, which means one click advances the
            // selection once.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            // The level gate applies only to cycling. A player below level 7 keeps the default
            // index 0, and onSwapHand has no level check, so they can still fire Phantom Flurry.
            if (profile.getLevel() >= 7) {
                cycleAbility(player);
            }
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isSword(mainHand) || profile.getAuraType() != AuraProfile.AuraType.FREESTYLE) return;

        // Cancelled so the sword stays in the main hand instead of moving to the off hand.
        event.setCancelled(true);
        // The profile built above is passed along, so the gauge charge uses the same instance that
        // passed the aura check.
        executeAbility(player, profile);
    }

    // ================================================================
    //  ABILITY LOGIC IMPLEMENTATIONS
    // ================================================================

    private void executePhantomFlurry(Player player) {
        player.sendMessage(Component.text("⚡ Phantom Flurry!", NamedTextColor.YELLOW, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 1.5f);

        // The timer starts immediately and repeats every 3 ticks. Runs 1 to 3 each strike once,
        // for up to 3 × 3.5 = 10.5 damage in total. The fourth run, at tick 9, cancels the task
        // and grants Haste with amplifier 1 for 40 ticks. If the player goes offline, the task
        // cancels without granting Haste.
        new BukkitRunnable() {
            int strikes = 0;
            @Override
            public void run() {
                if (!player.isOnline() || strikes >= 3) {
                    cancel();
                    if (player.isOnline()) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.HASTE, 40, 1));
                        player.sendMessage(Component.text("💨 Attack speed accelerated!", NamedTextColor.AQUA));
                    }
                    return;
                }
                strikes++;

                Location eyeLoc = player.getEyeLocation();
                Vector dir = eyeLoc.getDirection().normalize();
                // The trace reaches 4 blocks from the eyes, and the ray size of 0.5 widens the hit
                // test for entities. The filter excludes the caster, because the ray starts inside
                // the caster's own hitbox.
                RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, dir, 4.0, FluidCollisionMode.NEVER, true, 0.5,
                        entity -> entity instanceof LivingEntity && !entity.equals(player));

                if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity target) {
                    // Clearing the no-damage ticks lets each strike land even though hits come
                    // only 3 ticks apart. Without this, the target's invulnerability frames would
                    // absorb the follow-up strikes.
                    target.setNoDamageTicks(0);
                    target.damage(3.5, player);
                    player.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.3, 0.3, 0.1);
                    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.0f, 1.8f);
                }
            }
        }.runTaskTimer(plugin, 0L, 3L);
    }

    /**
     * This is one instant trace with a 4.5-block reach. The heal is fixed at half of the nominal
     * 7.0, so it is always 3.5, whatever damage the target actually took. It is capped at max
     * health: at 18 of 20, min(20, 21.5) gives 20. A miss still costs gauge and counts toward the
     * rotation.
     */
    private void executeVampiricSlash(Player player) {
        Location eyeLoc = player.getEyeLocation();
        Vector dir = eyeLoc.getDirection().normalize();
        RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, dir, 4.5, FluidCollisionMode.NEVER, true, 0.5,
                entity -> entity instanceof LivingEntity && !entity.equals(player));

        if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity target) {
            double damageDealt = 7.0;
            target.setNoDamageTicks(0);
            target.damage(damageDealt, player);

            double healAmount = damageDealt * 0.50;
            double newHealth = Math.min(player.getMaxHealth(), player.getHealth() + healAmount);
            player.setHealth(newHealth);

            player.sendMessage(Component.text("🩸 Vampiric Slash! Healed for " + String.format("%.1f", healAmount) + " HP", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 25, 0.4, 0.4, 0.4,
                    new Particle.DustOptions(Color.fromRGB(150, 0, 0), 1.2f));
            player.getWorld().playSound(target.getLocation(), Sound.ENTITY_GENERIC_DRINK, 1.0f, 0.8f);
        } else {
            player.sendMessage(Component.text("❌ No target hit for Vampiric Slash!", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.5f, 1.0f);
        }
    }

    private void executeStrongSlash(Player player) {
        player.sendMessage(Component.text("💥 Strong Slash!", NamedTextColor.GOLD, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.6f);

        // The starting location and the direction are captured once when the move is cast, so the
        // wave travels a fixed line even if the player turns. Zeroing Y keeps the wave level.
        // Running every 2 ticks, distance steps from 1 to 12, which is 12 steps, and the 13th run
        // cancels.
        new BukkitRunnable() {
            double distance = 1.0;
            final double maxDistance = 12.0;
            final Location startLoc = player.getEyeLocation();
            final Vector dir = startLoc.getDirection().setY(0).normalize();

            @Override
            public void run() {
                if (!player.isOnline() || distance > maxDistance) {
                    cancel();
                    return;
                }

                Location currentLoc = startLoc.clone().add(dir.clone().multiply(distance));
                // The height starts at 1.3 when distance is 1 and grows by 0.3 per block. It
                // reaches the 4.0 cap at distance 10.
                double verticalHeight = Math.min(4.0, 1.0 + (distance * 0.3));
                for (double y = 0; y <= verticalHeight; y += 0.4) {
                    // The column starts 0.5 below eye height and rises in 0.4 steps up to
                    // verticalHeight.
                    Location pLoc = currentLoc.clone().add(0, y - 0.5, 0);
                    currentLoc.getWorld().spawnParticle(Particle.CHERRY_LEAVES, pLoc, 4, 0.2, 0.2, 0.2, 0.0);
                    currentLoc.getWorld().spawnParticle(Particle.SQUID_INK, pLoc, 2, 0.1, 0.1, 0.1, 0.01);
                }

                // The box extends 1.5 blocks each way horizontally and verticalHeight each way
                // vertically around the eye-level point. Steps are 1 block apart, so successive
                // boxes overlap. Because no-damage ticks are reset each time, one entity can take
                // 9 damage on several steps.
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, verticalHeight, 1.5)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        target.setNoDamageTicks(0);
                        target.damage(9.0, player);
                        // Knockback follows the wave direction at 0.8 speed, with a fixed upward
                        // push of 0.4.
                        target.setVelocity(dir.clone().multiply(0.8).setY(0.4));
                    }
                }
                distance += 1.0;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }
}
