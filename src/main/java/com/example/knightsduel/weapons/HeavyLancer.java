/*
 * Gives players who hold a spear and have a LANCER aura three spells that they pick and cast with
 * keys. A sneaking right-click moves the selection forward, but only at aura level 7 or higher.
 * The swap-hands key casts the selected spell for 10% of the aura gauge unless the player is in an
 * exhaustion lockout. Per-player state lives in UUID-keyed maps and a set. Casting all three
 * different spells starts a random lockout of 5 to 7 seconds. Gugnir's Rage sets a flag that the
 * damage handler consumes, and a delayed task punishes the player if the flag is still set 10
 * seconds later.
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

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.util.Vector;

public class HeavyLancer implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * A missing entry counts as index 0, Spiraling Vortex, both when casting and when cycling.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Holds the wall-clock millisecond at which the lockout ends; a missing entry reads as 0, so
     * no lockout.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Holds the distinct spell indexes cast since the last exhaustion; it is cleared once it holds
     * all three.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();
    /**
     * Players whose next melee hit on a living entity deals percentage damage; an entry is removed
     * on that hit or when the rage timer fires.
     */
    private final Set<UUID> gugnirActiveRage = new HashSet<>();
    /**
     * Keeps the pending penalty task for each player so a recast can cancel the older one.
     */
    private final Map<UUID, BukkitTask> gugnirRageTimers = new HashMap<>();

    /**
     * The order matters: each index here is the case number used by the cast switch in onSwapHand.
     */
    private static final String[] SPELL_NAMES = {
            "Spiraling Vortex",
            "Gáe Bolg Thrust",
            "Gugnir's Rage"
    };

    public HeavyLancer(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Matches any material whose enum name contains SPEAR; null and air return false.
     */
    private boolean isSpear(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String type = item.getType().name();
        return type.contains("SPEAR");
    }

    /**
     * Skips the weapon, aura and level checks that onSpellCycle applies.
     */
    public void handleAbilityCycle(Player player) {
        cycleSpell(player);
    }

    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
        // Wraps around: from index 2, (2 + 1) % 3 gives 0. A player with no entry starts at 0, so
        // the first cycle selects Gáe Bolg Thrust.
        int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIndex);

        Component spellMessage = Component.text("", NamedTextColor.GOLD)
                .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.YELLOW, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

        // The spell name goes in the subtitle, with no fade-in, 1.25 s on screen and a 0.5 s
        // fade-out.
        Title title = Title.title(
                Component.empty(),
                spellMessage,
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A new AuraProfile is built from the player on each event, not cached here.
        AuraProfile profile = new AuraProfile(player);

        if (!(isSpear(mainHand) && profile.getAuraType() == AuraProfile.AuraType.LANCER)) return;

        Action action = event.getAction();
        if (!player.isSneaking() || (action != Action.RIGHT_CLICK_AIR && action != Action.RIGHT_CLICK_BLOCK)) return;

        // Cancelling comes before the hand check, so the event for either hand is cancelled, but
        // only the main-hand event cycles; one click therefore advances the selection once.
        event.setCancelled(true);
        if (event.getHand() != EquipmentSlot.HAND) return;

        if (profile.getLevel() >= 7) {
            cycleSpell(player);
        } else {
            player.sendMessage(Component.text("❌ Your aura level must be at least 7 to cycle spells!", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!(isSpear(mainHand) && profile.getAuraType() == AuraProfile.AuraType.LANCER)) return;

        // Cancel standard off-hand / F key functionality immediately
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        // The same timestamp serves the lockout check and the new lockout end.
        long now = System.currentTimeMillis();

        // 1. Lockout Check
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        if (now < lockoutEnd) {
            // Rounds partial seconds up: 1500 ms left gives 1 + 1 = 2 s.
            long remainingSec = (lockoutEnd - now) / 1000L + 1L;
            player.sendMessage(Component.text("⚡ Combat Exhaustion! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 2. Aura Cost of 10%
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 3. Dispatch Spell
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        switch (spellIndex) {
            case 0 -> executeSpiralingVortex(player, profile);
            case 1 -> executeGaeBolgThrust(player, profile);
            case 2 -> executeGugnirsRage(player, profile);
        }

        // 4. Update Rotation Exhaustion Rules
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        usedSet.add(spellIndex);

        if (usedSet.size() >= SPELL_NAMES.length) {
            // All 3 unique spells used! Trigger Combat Exhaustion.
            usedSet.clear();

            // Random cooldown between 5.0 and 7.0 seconds (5000ms to 7000ms)
            long cooldownDurationMillis = 5000 + (long) (Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            String formattedTime = String.format("%.1f", cooldownDurationMillis / 1000.0);
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! Weapon overloaded for " + formattedTime + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    // 5. Gugnir's Rage Hit Detection Handler
    @EventHandler
    public void onEntityDamage(EntityDamageByEntityEvent event) {
        // Only hits where the player is the direct damager count.
        if (!(event.getDamager() instanceof Player player)) return;
        if (!gugnirActiveRage.contains(player.getUniqueId())) return;

        // Hits on non-living entities leave the rage flag set.
        if (event.getEntity() instanceof LivingEntity target) {
            // The flag is cleared before target.damage so that the extra damage event, which names
            // the player as damager, cannot trigger the rage again.
            gugnirActiveRage.remove(player.getUniqueId());
            // Uses current health, not maximum: a target at 20 health takes 12.
            double healthToRemove = target.getHealth() * 0.60;
            target.damage(healthToRemove, player);

            // Zero the original hit so only the percentage damage applies
            event.setDamage(0.0);

            player.sendMessage(Component.text("⚡ Gugnir's Rage successfully landed, removing 60% of the target's health!", NamedTextColor.GOLD, TextDecoration.BOLD));
        }
    }

    private void executeSpiralingVortex(Player player, AuraProfile profile) {
        player.sendMessage(Component.text("🌀 SPIRALING VORTEX", NamedTextColor.AQUA, TextDecoration.BOLD));

        new BukkitRunnable() {
            private int ticks = 0;
            @Override
            public void run() {
                // Runs every 5 ticks from tick 0; passes at 5 through 40 do work and the pass at
                // 45 cancels. That is 8 pulses, so a target that stays in range takes up to 8 × 3
                // = 24 damage.
                ticks += 5;
                if (!player.isOnline() || player.isDead() || ticks > 40) {
                    cancel();
                    return;
                }

                // Render vortex sweeping visuals
                player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1, 0), 8, 1.5, 0.5, 1.5, 0);
                player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 15, 2.0, 0.2, 2.0, 0.05);
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 0.8f, 0.5f);

                for (Entity entity : player.getNearbyEntities(5.0, 5.0, 5.0)) {
                    if (entity instanceof LivingEntity living && entity != player) {
                        // The vector points from the target toward the player at length 0.4, so
                        // each pulse pulls the target in.
                        Vector pullVector = player.getLocation().toVector().subtract(living.getLocation().toVector()).normalize().multiply(0.4);
                        living.setVelocity(pullVector);
                        living.damage(3.0, player);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 5L);
    }

    private void executeGaeBolgThrust(Player player, AuraProfile profile) {
        // Launches the player along their look direction at 2.8 times the unit vector.
        player.setVelocity(player.getLocation().getDirection().multiply(2.8));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
        player.sendMessage(Component.text("🗡️ GÁE BOLG THRUST", NamedTextColor.RED, TextDecoration.BOLD));

        // Checks every tick for at most 10 steps after the launch; step 11, or any step after an
        // impale, cancels the task.
        new BukkitRunnable() {
            private int steps = 0;
            private boolean hitRegistered = false;

            @Override
            public void run() {
                steps++;
                if (!player.isOnline() || player.isDead() || steps > 10 || hitRegistered) {
                    cancel();
                    return;
                }

                for (Entity entity : player.getNearbyEntities(2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && entity != player) {
                        // Setting this flag ends the task on its next pass, and the break stops
                        // the current scan, so at most one target is impaled per cast.
                        hitRegistered = true;

                        // Amplifier 5 is Slowness VI, and 40 ticks is 2 seconds.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 5)); // Slowness 6
                        target.setVelocity(new Vector(0, 0, 0));

                        player.sendMessage(Component.text("🎯 Target impaled by Gáe Bolg!", NamedTextColor.YELLOW));

                        // The location is captured at impact, so the blast effects appear where
                        // the target was impaled even if it moves.
                        Location targetLoc = target.getLocation().clone();
                        // The blast goes off 20 ticks (1 s) later, only if the target is still
                        // valid and alive.
                        new BukkitRunnable() {
                            @Override
                            public void run() {
                                if (target.isValid() && !target.isDead()) {
                                    target.getWorld().spawnParticle(Particle.EXPLOSION, targetLoc, 2);
                                    target.getWorld().playSound(targetLoc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0f, 0.8f);
                                    target.damage(7.0 * 2, player); // 7 hearts (14 damage)
                                }
                            }
                        }.runTaskLater(plugin, 20L);
                        break;
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeGugnirsRage(Player player, AuraProfile profile) {
        // onEntityDamage consumes this flag; the timer below checks it 200 ticks later.
        gugnirActiveRage.add(player.getUniqueId());

        // Speed amplifier 99 for 200 ticks (10 s) matches the 200-tick penalty delay.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 200, 99));
        player.sendMessage(Component.text("⚡ GUGNIR'S RAGE ACTIVE! Land a hit within 10s or face severe penalties.", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // A recast replaces the pending timer below, so an earlier cast's timer can't end the new
        // rage.
        BukkitTask previousTimer = gugnirRageTimers.put(player.getUniqueId(), new BukkitRunnable() {
            @Override
            public void run() {
                // Still being in the set means no hit consumed the rage in time.
                if (gugnirActiveRage.contains(player.getUniqueId())) {
                    gugnirActiveRage.remove(player.getUniqueId());
                    player.removePotionEffect(PotionEffectType.SPEED);

                    // 6 seconds (120 ticks) of Slowness 10
                    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 120, 9));
                    // 15 seconds (300 ticks) of Blindness
                    player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 300, 0));

                    player.sendMessage(Component.text("❌ You failed to land a hit during Gugnir's Rage! Heavy penalties applied.", NamedTextColor.DARK_RED));
                }
            }
        }.runTaskLater(plugin, 200L));
        // put returns the task it replaced, and that task is cancelled only after the new one is
        // scheduled.
        if (previousTimer != null) previousTimer.cancel();
    }
}
