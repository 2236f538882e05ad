/*
 * Gives a sword held by a player whose aura profile is of sword type three aura spells, using the
 * same selection, gauge and rotation-lockout flow as the spear abilities. Sneak-right-click cycles
 * the selected spell once the aura level is at least 7, and the hand-swap key casts it after the
 * lockout and 10% gauge checks. Casting all three distinct spells empties the rotation set and
 * starts a five-to-seven-second lockout. The spells tint their dust particles with the profile's
 * aura color. The forward slash applies a duel check, so players only hurt each other when both or
 * neither are duelling.
 */
package com.example.knightsduel;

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
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.util.Vector;

public class SwordAura implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Per-player selected index; an absent entry reads as index 0.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Wall-clock millis when the lockout ends; an absent entry reads as 0, meaning no lockout.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Distinct spell indices cast since the last lockout; its size decides when the lockout
     * starts.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    /**
     * Array order is the index cycleSpell shows and executeSpell switches on. Its length sets both
     * the wraparound and the rotation size.
     */
    private static final String[] SPELL_NAMES = {
            "Rage Burst",
            "Aura Slash",
            "Aura Burst"
    };

    public SwordAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Besides an _SWORD material name, the stack must carry item meta; a sword without meta is not
     * treated as one.
     */
    private boolean isSword(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        String type = item.getType().name();
        return type.endsWith("_SWORD");
    }

    /**
     * An unselected player reads 0 and moves to 1; after index 2 the selection wraps to 0.
     */
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
        int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIndex);

        Component spellMessage = Component.text("", NamedTextColor.GOLD)
                .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.YELLOW, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

        Title title = Title.title(
                Component.empty(),
                spellMessage,
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );

        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    /**
     * Lockout is checked before the gauge, so a locked-out player keeps their aura. Casting does
     * not change the selected index.
     */
    public void executeSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        if (now < lockoutEnd) {
            // Rounds the remaining time up: 2600 ms gives 2 + 1 = 3 s.
            long remainingSec = (lockoutEnd - now) / 1000 + 1;
            player.sendMessage(Component.text("⚡ Combat Exhaustion! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        switch (spellIndex) {
            case 0 -> executeRageBurst(player, profile);
            case 1 -> executeAuraSlash(player, profile);
            case 2 -> executeAuraBurst(player, profile);
        }

        // A set, so only distinct spells count. Casting Rage Burst twice and then the other two
        // locks out on the fourth cast.
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        usedSet.add(spellIndex);
        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear();
            // 5000 ms plus up to 2000 ms at random; a draw of 0.6 gives 6200 ms, displayed as
            // 6.2s.
            long cooldownDurationMillis = 5000 + (long)(Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            player.sendMessage(Component.text("⚠️ Rotation Exhausted! Weapon overloaded for " +
                    String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isSword(mainHand) || profile.getAuraType() != AuraProfile.AuraType.SWORD_AURA) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelling before the hand check stops the off-hand interaction as well, while only
            // the main-hand one cycles. Below level 7 the click is swallowed with no message.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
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

        if (!isSword(mainHand) || profile.getAuraType() != AuraProfile.AuraType.SWORD_AURA) return;

        // Cancelled so the sword stays in the main hand instead of moving to the off hand.
        event.setCancelled(true);
        executeSpell(player, profile);
    }

    private void executeRageBurst(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        // 140 ticks is 7 s. Amplifiers start at 0, so these are speed III and strength V.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 140, 2));
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 140, 4));

        player.sendMessage(Component.text("🔥 RAGE BURST", NamedTextColor.RED, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8f, 1.2f);
        player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 60, 0.5, 1, 0.5, dust);
    }

    private void executeAuraSlash(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        Location startLoc = player.getLocation();
        Vector direction = startLoc.getDirection().normalize();
        // Particles are drawn at 0 to 9 blocks ahead, while hits are checked at 1 to 10.
        final int range = 10;

        // Horizontal push of 2.5 times the look direction, with the vertical part replaced by a
        // small 0.2 lift.
        Vector lungeVelocity = direction.clone().multiply(2.5);
        lungeVelocity.setY(0.2);
        player.setVelocity(lungeVelocity);

        player.getWorld().playSound(startLoc, Sound.ITEM_TRIDENT_RIPTIDE_3, 1.0f, 1.2f);
        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.2f, 0.5f);

        for (int i = 0; i < range; i++) {
            Location particleLoc = startLoc.clone().add(direction.clone().multiply(i));
            // add mutates particleLoc, so the sweep particle on the next line also sits one block
            // up.
            player.getWorld().spawnParticle(Particle.DUST, particleLoc.add(0, 1, 0), 15, 0.3, 0.3, 0.3, dust);
            player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, particleLoc, 2);
        }

        Set<Entity> hitTargets = new HashSet<>();
        // Points are taken from the start location, not from where the lunge carries the player.
        // hitTargets keeps the overlapping 1.5 half-size boxes from damaging one entity twice.
        for (int step = 1; step <= range; step++) {
            Location stepLoc = startLoc.clone().add(direction.clone().multiply(step));
            for (Entity entity : player.getWorld().getNearbyEntities(stepLoc, 1.5, 1.5, 1.5)) {
                if (entity instanceof LivingEntity target && !entity.equals(player) && hitTargets.add(target)) {
                    // Non-player targets are always hit. A player target is hit only when both
                    // sides share duel status, so an attacker in a duel against a target outside
                    // one, or the reverse, skips the damage and sound.
                    if (!(target instanceof Player targetPlayer) ||
                            (!plugin.isInDuel(player) && !plugin.isInDuel(targetPlayer)) ||
                            (plugin.isInDuel(player) && plugin.isInDuel(targetPlayer))) {
                        target.damage(20.0, player);
                        target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.5f);
                    }
                }
            }
        }
        player.sendMessage(Component.text("🗡️ AURA SLASH! Forward SLASH Executed!", NamedTextColor.AQUA, TextDecoration.BOLD));
    }

    private void executeAuraBurst(Player player, AuraProfile profile) {
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        // The caster gains resistance IV for 20 s but is also slowed for 5 s.
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 400, 3));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));

        Location loc = player.getLocation();
        player.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.4f);
        player.getWorld().spawnParticle(Particle.DUST, loc.clone().add(0, 0.5, 0), 150, 3, 0.5, 3, dust);

        // Entities within half-sizes 6, 3, 6 of the caster each take 16 damage and 5 s of
        // slowness.
        for (Entity entity : player.getNearbyEntities(6, 3, 6)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                target.damage(16.0, player);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                // Knockback points from caster to target and is scaled to 1.8, then its vertical
                // part is replaced with 2.0. A target 3 blocks east at the same height gets (1.8,
                // 2.0, 0).
                Vector kb = target.getLocation().toVector().subtract(player.getLocation().toVector()).normalize().multiply(1.8);
                kb.setY(2.0);
                target.setVelocity(kb);
            }
        }
        player.sendMessage(Component.text("💥 AURA BURST!", NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD));
    }

    /**
     * Spawns two aura-coloured dust particles just above the feet, spread 0.2 sideways and 0.05
     * vertically. Each call makes one puff, so a visible trail needs repeated calls.
     */
    public void spawnSwordParticleTrail(Player player, Color color) {
        Location footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.2f);
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 2, 0.2, 0.05, 0.2, 0.0, dust);
    }
}
