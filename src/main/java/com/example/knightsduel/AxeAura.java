/*
 * Turns an axe held by a player with the AXEAURA aura type into a three-spell weapon. Sneaking and
 * right-clicking moves to the next spell, and pressing the swap-hands key casts the selected one.
 * Three per-UUID maps hold each player's state: the selected spell index, the end time of any
 * exhaustion lockout, and the distinct spells cast in the current rotation. A cast must clear the
 * lockout and then the aura gauge before it dispatches to a spell routine. Each spell routine then
 * runs as a repeating scheduler task, one step per tick, until it cancels itself.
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AxeAura implements Listener {

    private final KnightsDuelPlugin plugin;

    /**
     * Holds values 0 to 2, which index SPELL_NAMES and the switch in executeSpell. A player
     * without an entry counts as 0.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Holds wall-clock milliseconds. A missing entry reads as 0, which is always in the past, so
     * the player is not locked out.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Stores spell indices rather than a count, so casting the same spell twice adds nothing
     * toward the rotation.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    private static final String[] SPELL_NAMES = {
            "Spinning Execution",
            "Trench Runner",
            "Heavy Pin"
    };

    public AxeAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Treats any material whose enum name ends in "_AXE" as an axe. Null and air both fail this
     * check.
     */
    private boolean isAxe(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String type = item.getType().name();
        return type.endsWith("_AXE");
    }

    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int currentIdx = activeSpellIndex.getOrDefault(uuid, 0);
        // Wraps around the spell list, so 2 becomes (2 + 1) % 3 = 0.
        int nextIdx = (currentIdx + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIdx);

        Component spellMessage = Component.text("", NamedTextColor.GOLD)
                .append(Component.text(SPELL_NAMES[nextIdx], NamedTextColor.YELLOW, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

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

        // The lockout is checked before the gauge, so a cast refused during the lockout costs no
        // aura.
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        if (now < lockoutEnd) {
            // Integer division rounds down and the +1 rounds the result up. For example, 2500 ms
            // left gives 2500/1000 + 1 = 3 s, and exactly 2000 ms also shows 3 s.
            long remainingSec = (lockoutEnd - now) / 1000 + 1;
            player.sendMessage(Component.text("⚡ Combat Exhaustion! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // The gauge is spent before the spell runs, so a successful cast always costs 10%,
        // whatever the spell goes on to hit.
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.8f);

        // The switch has no default. Any index outside 0 to 2 would cast nothing but would still
        // be recorded in the rotation set below.
        switch (spellIndex) {
            case 0:
                executeSpinningExecution(player, profile, dust);
                break;
            case 1:
                executeTrenchRunner(player, dust);
                break;
            case 2:
                executeHeavyPinProjectile(player, profile);
                break;
        }

        // Once every spell has been cast in a rotation, lock the player out for a random 5-7 seconds
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        usedSet.add(spellIndex);

        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear();
            // Math.random() is in [0, 1), so the lockout lasts from 5000 to 6999 ms. The lockout
            // is measured from the cast time `now`.
            long cooldownDurationMillis = 5000 + (long)(Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! Weapon overloaded for " + String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Builds a fresh profile for each event instead of caching one, so the level and aura type
        // are read as they are at click time.
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(mainHand) || profile.getAuraType() != AuraProfile.AuraType.AXEAURA) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancels before the hand check, so the off-hand copy of the interact event is also
            // suppressed. Only the main-hand event goes on to cycle the spell.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            // A player below level 7 still has the click cancelled but keeps the current spell.
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            }
        }
    }

    @EventHandler
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(mainHand) || profile.getAuraType() != AuraProfile.AuraType.AXEAURA) return;

        // Cancelling stops the items from actually swapping hands, so the key works only as a cast
        // button while holding an axe.
        event.setCancelled(true);
        executeSpell(player, profile);
    }

    public void spawnAxeParticleTrail(Player player, Color color) {
        Location footLoc = player.getLocation().add(0, 0.1, 0);
        Particle.DustOptions dust = new Particle.DustOptions(color, 1.5f);
        // Spawns three dust particles spread 0.35 blocks sideways and 0.05 vertically around a
        // point just above the feet.
        player.getWorld().spawnParticle(Particle.DUST, footLoc, 3, 0.35, 0.05, 0.35, 0.0, dust);
    }

    private void executeSpinningExecution(Player player, AuraProfile profile, Particle.DustOptions dust) {
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.8f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.5f, 0.5f);
        // Stuns the caster for 60 ticks, the same length as the stun given to targets, so the
        // caster stays in place while the ring spins.
        applyStun(player, 60);

        // Shared across all ticks of this cast, so each target takes the 22 damage and the stun at
        // most once per cast.
        final Set<UUID> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            int ticks = 0;
            double angleOffset = 0;

            @Override
            public void run() {
                ticks++;
                // The task runs on ticks 1 through 20 and cancels on the 21st run. It also stops
                // early if the caster leaves or dies.
                if (ticks > 20 || !player.isOnline() || player.isDead()) {
                    cancel();
                    return;
                }

                Location center = player.getLocation().add(0, 1.0, 0);
                double radius = 3.2;
                // Rotates the ring by 45 degrees each tick, which makes it appear to spin.
                angleOffset += 45;

                // Places 30 points, 12 degrees apart, on a circle of radius 3.2 blocks.
                for (double angle = 0; angle < 360; angle += 12) {
                    double rad = Math.toRadians(angle + angleOffset);
                    double x = Math.cos(rad) * radius;
                    double z = Math.sin(rad) * radius;

                    Location pLoc = center.clone().add(x, 0, z);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.05, 0.05, 0.05, 0, dust);

                    // Because the angle steps by 12, this is true only at 0, 120 and 240. That
                    // gives three evenly spaced sweep and crit bursts on each tick.
                    if (angle % 120 == 0) {
                        pLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, pLoc, 1, 0.1, 0.1, 0.1, 0);
                        pLoc.getWorld().spawnParticle(Particle.CRIT, pLoc, 5, 0.2, 0.2, 0.2, 0.1);
                    }
                }

                // The search box is 3.5 blocks wide horizontally, slightly larger than the
                // 3.2-block particle ring, and is re-centred on the caster every tick.
                for (Entity entity : player.getNearbyEntities(3.5, 2.0, 3.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (hitEntities.add(target.getUniqueId())) {
                            target.damage(22.0, player);
                            applyStun(target, 60);
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 0.6f);
                            target.getWorld().spawnParticle(Particle.DAMAGE_INDICATOR, target.getLocation().add(0, 1.0, 0), 5, 0.2, 0.2, 0.2, 0.1);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }

    // Maximum slowness plus a huge jump boost keeps the entity from walking or jumping
    private void applyStun(LivingEntity entity, int durationTicks) {
        entity.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, durationTicks, 255, false, false, true));
        entity.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, durationTicks, 200, false, false, true));
    }

    public void executeTrenchRunner(Player player, Particle.DustOptions dust) {
        Vector dir = player.getLocation().getDirection().normalize();
        // Keeps the horizontal facing but sets the vertical speed to 1.5 regardless of pitch, so
        // the leap always goes upward.
        Vector launchVel = dir.multiply(1.0f).setY(1.5f);
        player.setVelocity(launchVel);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 0.5f);

        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                ticks++;
                // Caps the flight at 100 runs, so the player does not wait forever if they never
                // land.
                if (!player.isOnline() || player.isDead() || ticks > 100) {
                    cancel();
                    return;
                }

                // The ticks > 10 guard keeps the slam from firing right away, because the player
                // may still count as on the ground just after the launch.
                if (player.isOnGround() && ticks > 10) {
                    // Cancels first, so the landing effects run only once even though the rest of
                    // this run continues.
                    cancel();
                    Location landLoc = player.getLocation();

                    landLoc.getWorld().playSound(landLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.7f);
                    landLoc.getWorld().playSound(landLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.5f);

                    // Draws 36 ring points, 10 degrees apart, 6 blocks from the landing spot to
                    // match the damage radius.
                    for (double angle = 0; angle < 360; angle += 10) {
                        double rad = Math.toRadians(angle);
                        Location ringLoc = landLoc.clone().add(Math.cos(rad) * 6.0, 0.1, Math.sin(rad) * 6.0);
                        landLoc.getWorld().spawnParticle(Particle.DUST, ringLoc, 3, 0.1, 0.1, 0.1, 0, dust);
                    }

                    // Uses a box of 6 by 4 by 6 blocks centred on the landing spot. Each living
                    // thing in it other than the caster is hit once.
                    for (Entity entity : landLoc.getWorld().getNearbyEntities(landLoc, 6.0, 4.0, 6.0)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            target.damage(14.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 140, 2));

                            // Pushes each target straight away from the landing point at 1.2
                            // speed, then fixes the upward lift at 0.4.
                            Vector kb = target.getLocation().toVector().subtract(landLoc.toVector()).normalize().multiply(1.2);
                            kb.setY(0.4);
                            target.setVelocity(kb);
                        }
                    }
                    player.sendMessage(Component.text("💥 CRATER IMPACT!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
                }
            }
        }.runTaskTimer(plugin, 1, 1);
    }

    public void executeHeavyPinProjectile(Player player, AuraProfile profile) {
        Location startLoc = player.getEyeLocation();
        Vector direction = startLoc.getDirection().normalize();
        Particle.DustOptions dust = new Particle.DustOptions(profile.getAuraColor(), 1.6f);

        player.getWorld().playSound(startLoc, Sound.ENTITY_PLAYER_ATTACK_SWEEP, 1.0f, 0.8f);

        new BukkitRunnable() {
            double currentDistance = 0;
            // At one block per tick, the bolt covers distances 1 to 15 and cancels on its 16th
            // run.
            final double maxDistance = 15.0;
            // Stores the entities themselves and is shared across steps, so a target caught by
            // several overlapping step boxes is hit only once.
            final Set<Entity> hitEntities = new HashSet<>();

            @Override
            public void run() {
                currentDistance += 1.0;
                if (currentDistance > maxDistance) {
                    cancel();
                    return;
                }

                // Each step is computed from the fixed eye position and aim taken at cast time, so
                // turning the head afterward does not steer the bolt.
                Location stepLoc = startLoc.clone().add(direction.clone().multiply(currentDistance));

                // Only a solid, view-blocking block stops the bolt. Non-occluding blocks such as
                // glass or plants let it pass.
                if (!stepLoc.getBlock().getType().isAir() && stepLoc.getBlock().getType().isOccluding()) {
                    cancel();
                    return;
                }

                stepLoc.getWorld().spawnParticle(Particle.DUST, stepLoc, 10, 0.2, 0.2, 0.2, 0, dust);
                stepLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, stepLoc, 1);

                // The box reaches 1.5 blocks on each axis around each step. Because steps are 1
                // block apart, the boxes overlap along the path.
                for (Entity entity : stepLoc.getWorld().getNearbyEntities(stepLoc, 1.5, 1.5, 1.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        if (hitEntities.add(target)) {
                            target.damage(12.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_IRON_DOOR, 0.8f, 1.2f);
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 0, 1);
    }
}
