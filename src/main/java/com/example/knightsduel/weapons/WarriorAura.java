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
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

/**
 * Listener for the warrior sword spells. All per-player state lives in these in-memory maps keyed
 * by UUID.
 */
public class WarriorAura implements Listener {

    private final KnightsDuelPlugin plugin;

    // 1. Current active spell player has selected (Index into SPELL_NAMES)
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();

    // 2. Combat Exhaustion lockout and rotation lists
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Holds the distinct spell indices cast since the last exhaustion. Repeating one spell never
     * advances the rotation.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    // 3. Active Counter Stance status
    private final Map<UUID, Long> counterStanceEndTime = new HashMap<>();

    private static final String[] SPELL_NAMES = {
            "Shatterstrike",
            "Executioner\u2019s Leap",
            "Counter Stance"
    };

    public WarriorAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /* ──────────────────────────────
     *  HELPERS
     * ────────────────────────────── */

    private boolean isDefaultSword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String type = item.getType().name();
        // The suffix test matches every sword material. Custom-model-data swords are excluded
        // below, and a sword without meta is rejected above.
        if (!type.endsWith("_SWORD")) return false;
        ItemMeta meta = item.getItemMeta();
        return !meta.hasCustomModelData();
    }

    /* ──────────────────────────────
     *  SPELL CYCLING & EXECUTION
     * ────────────────────────────── */

    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
        // The index wraps, so 2 goes to 0. A player who has never cycled starts at 0, so their
        // first press selects index 1.
        int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIndex);

        // Show fancy Title cycling
        Component spellMessage = Component.text("", NamedTextColor.RED)
                .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.GOLD, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

        // The title appears instantly, stays 1.25 s, then fades for 0.5 s.
        Title title = Title.title(
                Component.empty(),
                spellMessage,
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    public void executeSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Check Combat Exhaustion lockout
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        // The lockout is checked before the gauge, so a locked-out cast costs no Aura.
        if (now < lockoutEnd) {
            // Whole seconds plus one, so the count never reads 0. For example, 2500 ms left shows
            // 3s, and exactly 2000 ms also shows 3s.
            long remainingSec = ((lockoutEnd - now) / 1000) + 1;
            player.sendMessage(Component.text("\u26a1 Combat Exhaustion! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Check Aura resource (Cost: 12% aura gauge)
        if (!profile.consumeGauge(0.12f)) {
            player.sendMessage(Component.text("\u274c Not enough Aura! (Requires 12%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // cycleSpell only stores values 0 to 2, so one of the cases below always runs. Players who
        // never cycled cast index 0.
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);

        // Execute chosen spell
        switch (spellIndex) {
            case 0 -> executeShatterstrike(player, profile);
            case 1 -> executeExecutionersLeap(player, profile);
            case 2 -> executeCounterStance(player, profile);
        }

        // Add to rotation
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // Only the third distinct spell fills the set and triggers exhaustion.
        usedSet.add(spellIndex);

        // Check if rotation complete (all 3 used)
        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear(); // Reset rotation
            
            // Trigger Combat Exhaustion Cooldown: Random range 5.0 to 7.0 seconds (5000 to 7000 ms)
            long cooldownDurationMillis = 5000L + (long) (Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            player.sendMessage(Component.text("\u26a0\ufe0f Rotation Exhausted! Weapon overloaded for " + String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    /* ──────────────────────────────
     *  INPUT INTERACTION LISTENER
     * ────────────────────────────── */

    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isDefaultSword(mainHand)) return;

        // Only applies to warrior weapon class
        if (profile.getAuraType() != AuraProfile.AuraType.WARRIOR) return;

        Action action = event.getAction();
        // Shift + Right Click to cycle spells
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            // The click was cancelled above, so below level 7 a sneak right-click with the sword
            // does nothing at all.
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            }
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isDefaultSword(mainHand) || profile.getAuraType() != AuraProfile.AuraType.WARRIOR) return;

        // Cancelled so the sword stays in the main hand instead of moving to the off hand.
        event.setCancelled(true);
        executeSpell(player, profile);
    }

    /* ──────────────────────────────
     *  SPELL 1: SHATTERSTRIKE
     *  Massive melee slam around the player. 7 hearts. Weakens and slows enemies.
     * ────────────────────────────── */
    private void executeShatterstrike(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);
        Location loc = player.getLocation();

        player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_STRONG, 1.2f, 0.6f);
        player.getWorld().spawnParticle(Particle.CRIT, loc.clone().add(0, 1.0, 0), 30, 0.5, 0.5, 0.5, 0.2);
        player.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 1.0, 0), 20, 0.4, 0.4, 0.4, dust);
        player.sendMessage(Component.text("\uD83D\uDCA5 SHATTERSTRIKE!", NamedTextColor.RED, TextDecoration.BOLD));

        // Scan entities around the player (3 blocks horizontally, 2 blocks vertically)
        for (Entity entity : player.getNearbyEntities(3.0, 2.0, 3.0)) {
            if (!(entity instanceof LivingEntity target)) continue;
            if (target.equals(player)) continue;
            if (entity instanceof Player targetPlayer) {
                // A player target is skipped when exactly one of the two is in a duel. It is hit
                // when both or neither are.
                if (plugin.isInDuel(player) || plugin.isInDuel(targetPlayer)) {
                    if (!plugin.isInDuel(player) || !plugin.isInDuel(targetPlayer)) continue;
                }
            }

            // 7 hearts = 14 damage
            target.setNoDamageTicks(0);
            // Invulnerability ticks were reset just above, so this hit lands even right after
            // another hit.
            target.damage(14.0, player);

            // Apply Slowness and Weakness briefly
            target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 100, 1));
            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
        }
    }

    /* ──────────────────────────────
     *  SPELL 2: EXECUTIONER'S LEAP
     *  Leap in arc. 4-block radius impact. Bonus DMG scales with the target's missing health.
     * ────────────────────────────── */
    private void executeExecutionersLeap(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        // Calculate leap arc velocity
        Vector leapVector = player.getEyeLocation().getDirection().normalize().multiply(1.5).setY(0.8);
        // The Y component is replaced after scaling. Looking level gives 1.5 horizontal and 0.8
        // up. Looking steeply down or up shrinks the horizontal push.
        player.setVelocity(leapVector);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.8f);
        player.sendMessage(Component.text("\uD83E\uDE93 EXECUTIONER\u2019S LEAP!", NamedTextColor.DARK_RED, TextDecoration.BOLD));

        // Wait for player to land on ground, then explode
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                // The timer first runs 5 ticks after the launch, once the player is airborne, then
                // every 2 ticks, so the 41st run, 85 ticks or about 4 s later, forces the impact.
                if (player.isOnGround() || ticks > 40) { // Landed or timed out
                    cancel();
                    // The task is cancelled first, so a player who logged out mid-leap just ends
                    // the task without an impact.
                    if (!player.isOnline()) return;
                    executeLeapImpact(player, dust);
                }
            }
        }.runTaskTimer(plugin, 5L, 2L);
    }

    private void executeLeapImpact(Player player, Particle.DustOptions dust) {
        Location loc = player.getLocation();
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
        loc.getWorld().spawnParticle(Particle.EXPLOSION, loc, 1);
        loc.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 0.5, 0), 50, 2.0, 0.2, 2.0, dust);

        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 4.0, 2.0, 4.0)) {
            if (!(entity instanceof LivingEntity target)) continue;
            // The world query box also contains the caster, so the caster is skipped here.
            if (target.equals(player)) continue;
            if (entity instanceof Player targetPlayer) {
                if (plugin.isInDuel(player) || plugin.isInDuel(targetPlayer)) {
                    if (!plugin.isInDuel(player) || !plugin.isInDuel(targetPlayer)) continue;
                }
            }

            // Compute health missing to determine execution damage bonus
            double maxHealth = target.getMaxHealth();
            double health = target.getHealth();
            // For example, 5 of 20 health gives 0.75 missing and 8 + 9 = 17 damage. A full-health
            // target takes the base 8, and a nearly dead one approaches 20.
            double healthMissingPercent = 1.0 - (health / maxHealth);

            // Base 4 hearts (8 dmg), plus up to 6 hearts (12 dmg) scaled by missing health
            double finalDmg = 8.0 + (healthMissingPercent * 12.0);
            
            target.setNoDamageTicks(0);
            target.damage(finalDmg, player);
            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1.2f, 0.5f);
        }
    }

    /* ──────────────────────────────
     *  SPELL 3: COUNTER STANCE
     *  Blocks the first hit within 1.5s. Defender teleports behind the attacker and strikes back!
     * ────────────────────────────── */
    private void executeCounterStance(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Active guard state for 1.5 seconds
        counterStanceEndTime.put(uuid, now + 1500L);

        // 30 ticks is 1.5 s, matching the guard window. Amplifier 2 is Resistance III.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 30, 2)); // Brief extra shielding
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_SHIELD_BLOCK, 1.2f, 1.4f);

        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.2f);
        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(0, 1.0, 0), 3);
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1.0, 0), 15, 0.5, 0.5, 0.5, dust);
        player.sendMessage(Component.text("\uD83D\uDEE1\uFE0F COUNTER STANCE ACTIVE! Guarding for 1.5s...", NamedTextColor.AQUA, TextDecoration.BOLD));
    }

    // Listen to incoming hits while player is in counter stance
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onCounterStanceHit(EntityDamageByEntityEvent event) {
        // Because ignoreCancelled is set, hits cancelled by earlier handlers neither trigger nor
        // use up the stance.
        if (!(event.getEntity() instanceof Player defender)) return;

        UUID uuid = defender.getUniqueId();
        long endTime = counterStanceEndTime.getOrDefault(uuid, 0L);

        // Entries that expired unused stay in the map, but this time check rejects them.
        if (System.currentTimeMillis() < endTime) {
            // Negate all damage
            event.setCancelled(true);
            
            // Remove counter state so it only fires once
            counterStanceEndTime.remove(uuid);

            // Visual / SFX for successful deflection
            defender.getWorld().playSound(defender.getLocation(), Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 1.6f);
            defender.getWorld().playSound(defender.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 1.2f, 0.8f);

            // Perform retaliation on attacker
            if (event.getDamager() instanceof LivingEntity attacker) {
                // Spot 1.5 blocks behind the attacker, facing the attacker
                Location attackerLoc = attacker.getLocation();
                // The offset runs opposite the attacker's facing. The pitch is included before the
                // Y reset, so an attacker looking up or down yields less than 1.5 blocks
                // horizontally.
                Vector backwardDir = attackerLoc.getDirection().normalize().multiply(-1.5);
                Location teleportLoc = attackerLoc.clone().add(backwardDir);
                teleportLoc.setY(attackerLoc.getY()); // Keep at height
                // Both points share a Y, so the defender faces the attacker with zero pitch.
                teleportLoc.setDirection(attackerLoc.toVector().subtract(teleportLoc.toVector()));

                // Move defender behind the attacker
                defender.teleport(teleportLoc);

                // Deal huge spike of punishing damage (8 hearts = 16 dmg)
                attacker.setNoDamageTicks(0);
                attacker.damage(16.0, defender);

                defender.sendMessage(Component.text("\u26A1 Successful Counter! Teleported and struck!", NamedTextColor.GREEN, TextDecoration.BOLD));
            }
        }
    }
}
