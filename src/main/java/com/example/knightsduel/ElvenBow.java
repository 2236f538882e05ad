/*
 * Gives players who hold a bow in the main hand and have the ELVENBOW aura type some extra moves:
 * a sneaking jump backstep, sneak right-click to cycle through three spells, the swap-hands key to
 * cast the chosen spell, and coloured particle trails on their arrows. Each event handler builds a
 * fresh AuraProfile from the player and returns early unless both the bow check and the aura check
 * pass. The chosen spell index and the last backstep time are kept per player UUID in two maps
 * owned by this listener. Every spell checks the aura gauge and deducts its cost up front. It then
 * hands its charging, flight and damage work to BukkitRunnable timers scheduled on the plugin,
 * which stop themselves on hit, range, block or logout.
 */
package com.example.knightsduel;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class ElvenBow implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Holds the last successful backstep time in milliseconds for each player UUID; onBowJump
     * reads it for the 10 second check and overwrites it on each leap.
     */
    private final Map<UUID, Long> backstepCooldowns = new HashMap<>();

    // --- Selected active spell per player ---
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * The order here must match the switch in executeSelectedSpell: index 0 is Licht Regen, 1 is
     * the greatbow and 2 is Multi Shot. The array length is the modulus used by cycleSpell.
     */
    private final String[] spellNames = {
        "Licht Regen",
        "Loretta's Spirit Greatbow",
        "Multi Shot"
    };

    public ElvenBow(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Helper to resolve profile aura color safely, falling back to green if missing.
     */
    private Color getSafeAuraColor(AuraProfile profile) {
        // A profile with no aura colour still gets visible dust particles, because every
        // DustOptions in this class is built through this method.
        Color color = profile.getAuraColor();
        return color != null ? color : Color.GREEN;
    }

    /**
     * Cycles between the active spells sequentially when Shift + Right-Click is executed.
     */
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        // A player who has never cycled counts as index 0, so the first cycle selects index 1. The
        // modulus wraps the last index back to the first: (2 + 1) % 3 = 0.
        int index = selectedSpellIndex.getOrDefault(uuid, 0);
        index = (index + 1) % spellNames.length;
        selectedSpellIndex.put(uuid, index);

        String spellName = spellNames[index];
        player.showTitle(Title.title(Component.empty(), Component.text("🏹 Selected Elven Bow Ability: " + spellName, NamedTextColor.GREEN)));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.4f);
    }

    /**
     * Casts the currently selected spell.
     */
    public void executeSelectedSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        // The index only ever comes from cycleSpell's modulo 3, so it is always 0 to 2 and the
        // switch needs no default branch.
        switch (index) {
            case 0 -> triggerLichtRegen(player, profile);
            case 1 -> triggerLorettasGreatbow(player, profile);
            case 2 -> triggerMultiShot(player, profile);
        }
    }

    // --- Spell Cycling Input (Shift + Right Click Air / Block) ---
    @EventHandler
    public void onBowInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.BOW) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.ELVENBOW) return;

        // Only a sneaking right-click, on air or on a block, counts as the cycle gesture.
        // Left-clicks and plain right-clicks fall through, so normal bow drawing still works.
        if (player.isSneaking() && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so both the main-hand and off-hand
            // interact events for one click are suppressed. Only the main-hand event goes on to
            // cycle, so one click advances the spell exactly once.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            // Spell cycling, spell casting and arrow trails all share the same Aura Level 7
            // threshold.
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            } else {
                player.sendMessage(Component.text("❌ You need Aura Level 7 to unlock elven bow abilities!", NamedTextColor.RED));
            }
        }
    }

    // --- Shift + Space (PaperSpigot) - Handheld Bow Weapon Backstep ---
    @EventHandler
    public void onBowJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.BOW) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.ELVENBOW) return;

        // The backstep is a sneaking jump, so a normal jump with the bow in hand is left
        // untouched.
        if (player.isSneaking()) {
            long currentTime = System.currentTimeMillis();
            if (backstepCooldowns.containsKey(player.getUniqueId())) {
                long lastUsed = backstepCooldowns.get(player.getUniqueId());
                // For example, with lastUsed at 1000 and now at 9000, the gap of 8000 is under
                // 10000, so nothing happens. At 11000 the leap goes ahead.
                if (currentTime - lastUsed < 10000) return; // 10s cooldown
            }

            // The timestamp is stored before the leap is applied, so the cooldown starts from the
            // moment of the leap.
            backstepCooldowns.put(player.getUniqueId(), currentTime);

            // Execute backstep leap
            Vector dir = player.getLocation().getDirection().setY(0);
            // Looking straight up or down leaves a zero vector, and normalizing that would produce
            // NaN components. In that case the leap has no horizontal push.
            if (dir.lengthSquared() > 0) dir.normalize();
            // multiply and setY change dir itself, so dir, backwardPush and leap are one vector.
            // Facing +X, (1,0,0) becomes (-1.8,0,0) and then (-1.8,1.2,0).
            Vector backwardPush = dir.multiply(-1.8);
            Vector leap = backwardPush.setY(1.2);
            player.setVelocity(leap);

            // Slow falling for 60 ticks, about 3 seconds, covers the landing after the leap.
            player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0));
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 1.8f);

            // Nature/Wind sparkles
            try {
                player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, player.getLocation(), 20, 0.5, 0.1, 0.5, 0.2);
            } catch (Exception ignored) {}
        }
    }

    // --- Default F (Swap Hands) Ability Casting Trigger ---
    @EventHandler
    public void onBowAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.BOW) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.ELVENBOW) return;

        // Cancelling the event stops the bow from moving to the off hand, whether or not the
        // player's level allows a cast.
        event.setCancelled(true);
        if (profile.getLevel() >= 7) {
            executeSelectedSpell(player, profile);
        } else {
            player.sendMessage(Component.text("❌ You need Aura Level 7 to use elven bow abilities!", NamedTextColor.RED));
        }
    }

    // =====================================================================================
    //  SPELL ABILITIES (3 ACTIVES)
    // =====================================================================================

    // --- Active Spell Ability 1: Licht Regen (Holy Aura Shower Cascader) ---
    private void triggerLichtRegen(Player player, AuraProfile profile) {
        float currentGauge = profile.getGauge();
        // The gauge is read as a fraction, so 0.35 is the 35% shown to the player. The cost is
        // deducted now, before the 2 second charge, and is not given back if the charge is cut
        // short.
        if (currentGauge < 0.35f) {
            player.sendMessage(Component.text("⚡ Not enough Aura Gauge! Requires 35%.", NamedTextColor.RED));
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        profile.setGauge(currentGauge - 0.35f);

        // CHARGING PHASE (40 TICKS = 2s)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 3));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_POWER_SELECT, 1f, 1.6f);
        // The target point is 20 blocks along the eye direction and is fixed at cast time. Turning
        // during the charge does not move it.
        Location targetZone = player.getEyeLocation().add(player.getEyeLocation().getDirection().normalize().multiply(20.0));

        Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.2f);
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The timer runs once per tick and stops after 40 runs, or earlier if the caster
                // logs out or dies. In every one of these cases it hands over to
                // executeRainCascade.
                if (!player.isOnline() || player.isDead() || ticks >= 40) {
                    cancel();
                    executeRainCascade(player, targetZone, dust);
                    return;
                }
                try {
                    player.getWorld().spawnParticle(Particle.ENCHANT, player.getLocation().add(0, 1.0, 0), 10, 1, 1, 1, 0.5);
                } catch (Exception ignored) {}
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    private void executeRainCascade(Player player, Location targetZone, Particle.DustOptions dust) {
        player.getWorld().playSound(targetZone, Sound.ENTITY_ARROW_SHOOT, 1.5f, 0.5f);

        // The cascade runs 12 waves, one every 4 ticks, which is about 48 ticks. Its first run
        // ends at once if the caster is offline.
        new BukkitRunnable() {
            int wave = 0;
            @Override
            public void run() {
                if (wave >= 12 || !player.isOnline()) {
                    cancel();
                    return;
                }

                for (int i = 0; i < 12; i++) {
                    // Math.random() - 0.5 lies in [-0.5, 0.5), so each offset falls in [-6, 6),
                    // spreading drops over a 12 by 12 square centred on targetZone.
                    double offsetX = (Math.random() - 0.5) * 12.0;
                    double offsetZ = (Math.random() - 0.5) * 12.0;
                    // The particles appear 8 blocks above each drop point, while the damage check
                    // below uses the point at target height.
                    Location cloudSpawn = targetZone.clone().add(offsetX, 8.0, offsetZ);

                    try {
                        cloudSpawn.getWorld().spawnParticle(Particle.DUST, cloudSpawn, 3, 0.1, 0.1, 0.1, 0, dust);
                        cloudSpawn.getWorld().spawnParticle(Particle.END_ROD, cloudSpawn, 1, 0, 0, 0, 0.02);
                    } catch (Exception ignored) {}

                    Location impactLoc = targetZone.clone().add(offsetX, 0, offsetZ);
                    // The box has half-extents of 3 horizontal and 2 vertical. An entity near
                    // several of the 12 drop points in one wave is damaged once per point, taking
                    // 4 each time.
                    for (Entity entity : impactLoc.getWorld().getNearbyEntities(impactLoc, 3.0, 2.0, 3.0)) {
                        if (entity instanceof LivingEntity target && target != player) {
                            target.damage(4.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2));
                            target.addPotionEffect(new PotionEffect(PotionEffectType.JUMP_BOOST, 60, 200, false, false, true));
                        }
                    }
                }
                wave++;
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    // --- Active Spell Ability 2: Loretta's Spirit Greatbow ---
    private void triggerLorettasGreatbow(Player player, AuraProfile profile) {
        float currentGauge = profile.getGauge();
        if (currentGauge < 0.40f) {
            player.sendMessage(Component.text("⚡ Not enough Aura Gauge! Requires 40%.", NamedTextColor.RED));
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        profile.setGauge(currentGauge - 0.40f);

        // CHARGING PHASE (30 TICKS = 1.5s)
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 4));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_ANVIL_DESTROY, 1f, 0.6f);
        
        Particle.DustOptions greatbowDust = new Particle.DustOptions(getSafeAuraColor(profile), 2.2f);
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // This charge lasts 30 ticks. Unlike Licht Regen, it fires only if the caster is
                // still online and alive when the timer stops.
                if (!player.isOnline() || player.isDead() || ticks >= 30) {
                    cancel();
                    if (player.isOnline() && !player.isDead()) {
                        fireSpiritGreatbowProjectile(player, greatbowDust);
                    }
                    return;
                }
                try {
                    player.getWorld().spawnParticle(Particle.DUST, player.getEyeLocation(), 5, 0.5, 0.5, 0.5, 0, greatbowDust);
                } catch (Exception ignored) {}
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The start point and direction are fixed when the bolt is fired. Each tick the bolt advances
     * 1.5 blocks, so it checks 26 points from 1.5 to 39.0; at 40.5 it passes maxDistance and
     * stops.
     */
    private void fireSpiritGreatbowProjectile(Player player, Particle.DustOptions dust) {
        Location start = player.getEyeLocation();
        Vector direction = start.getDirection().normalize();
        player.getWorld().playSound(start, Sound.ENTITY_ENDER_DRAGON_SHOOT, 1.5f, 0.8f);
        player.getWorld().playSound(start, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.8f, 2.0f);

        new BukkitRunnable() {
            double distance = 0.0;
            final double maxDistance = 40.0;

            @Override
            public void run() {
                distance += 1.5;
                if (distance > maxDistance || !player.isOnline()) {
                    cancel();
                    return;
                }

                Location point = start.clone().add(direction.clone().multiply(distance));
                try {
                    point.getWorld().spawnParticle(Particle.DUST, point, 15, 0.3, 0.3, 0.3, 0, dust);
                    point.getWorld().spawnParticle(Particle.FLASH, point, 1, 0, 0, 0, 0);
                } catch (Exception ignored) {}

                // Entities are checked before blocks, so a target standing in front of a wall at
                // the same point is hit rather than the wall. Only the first living non-caster
                // found takes the 28 damage.
                for (Entity entity : point.getWorld().getNearbyEntities(point, 2.0, 2.0, 2.0)) {
                    if (entity instanceof LivingEntity target && target != player) {
                        target.damage(28.0, player);
                        // Knockback follows the bolt's direction, scaled by 1.2, with a fixed
                        // upward 0.4.
                        target.setVelocity(direction.clone().multiply(1.2).setY(0.4));
                        triggerAuraExplosion(point, dust, player);
                        cancel();
                        return;
                    }
                }

                // Only solid, view-blocking blocks stop the bolt, so it passes through
                // non-occluding blocks. Stopping on a block still sets off the area explosion.
                if (!point.getBlock().getType().isAir() && point.getBlock().getType().isOccluding()) {
                    triggerAuraExplosion(point, dust, player);
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * The damage area is a box with half-extent 4 around the impact point, not a sphere.
     */
    private void triggerAuraExplosion(Location loc, Particle.DustOptions dust, Player player) {
        loc.getWorld().playSound(loc, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.2f);
        try {
            loc.getWorld().spawnParticle(Particle.DUST, loc, 40, 1.5, 1.5, 1.5, 0.1, dust);
            loc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, loc, 1, 0, 0, 0, 0);
        } catch (Exception ignored) {}

        for (Entity entity : loc.getWorld().getNearbyEntities(loc, 4.0, 4.0, 4.0)) {
            if (entity instanceof LivingEntity target && target != player) {
                // Every living entity within 4 blocks but the caster takes 10 from the caster, and
                // a target just hit by the bolt takes this on top of its 28.
                target.damage(10.0, player);
            }
        }
    }

    // --- Active Spell Ability 3: Multi Shot ---
    private void triggerMultiShot(Player player, AuraProfile profile) {
        float currentGauge = profile.getGauge();
        // The cost is 25%, the cheapest of the three spells. It is deducted at once, since this
        // spell has no charging phase.
        if (currentGauge < 0.25f) {
            player.sendMessage(Component.text("⚡ Not enough Aura Gauge! Requires 25%.", NamedTextColor.RED));
            player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        profile.setGauge(currentGauge - 0.25f);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ARROW_SHOOT, 1.2f, 1.2f);
        
        // All seven arrows share this start point and a direction taken at cast time.
        Location start = player.getEyeLocation();
        Vector baseDir = start.getDirection().normalize();
        Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.0f);

        for (int i = 0; i < 7; i++) {
            // The arrows fan out around the vertical axis in 10 degree steps: i = 0 gives -30, i =
            // 3 gives 0 (straight ahead) and i = 6 gives +30.
            double angleDeg = -30.0 + (i * 10.0);
            // The clone is needed because rotateVectorY changes the vector it is given. Without
            // it, every arrow would rotate the same shared baseDir.
            Vector dir = rotateVectorY(baseDir.clone(), Math.toRadians(angleDeg));

            new BukkitRunnable() {
                double distance = 0.0;
                final double maxDistance = 40.0;

                @Override
                public void run() {
                    // Each arrow has its own timer and moves 1 block per tick, checking points
                    // from 1 to 40.
                    distance += 1.0;
                    if (distance > maxDistance || !player.isOnline()) {
                        cancel();
                        return;
                    }

                    Location point = start.clone().add(dir.clone().multiply(distance));
                    try {
                        point.getWorld().spawnParticle(Particle.DUST, point, 3, 0.05, 0.05, 0.05, 0, dust);
                    } catch (Exception ignored) {}

                    // Each arrow stops at its first living non-caster within a box of half-extent
                    // 1, dealing 12 damage. A target in the path of several arrows can take
                    // several hits.
                    for (Entity entity : point.getWorld().getNearbyEntities(point, 1.0, 1.0, 1.0)) {
                        if (entity instanceof LivingEntity target && target != player) {
                            target.damage(12.0, player);
                            target.setVelocity(dir.clone().multiply(0.4).setY(0.1));
                            cancel();
                            return;
                        }
                    }

                    if (!point.getBlock().getType().isAir() && point.getBlock().getType().isOccluding()) {
                        cancel();
                    }
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }

    /**
     * Rotates about the Y axis by the given angle, leaving Y and so the pitch component unchanged.
     * It changes and returns the same vector; for example, (1,0,0) rotated by 90 degrees gives
     * (0,0,1).
     */
    private Vector rotateVectorY(Vector vec, double radians) {
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        double x = vec.getX() * cos - vec.getZ() * sin;
        double z = vec.getX() * sin + vec.getZ() * cos;
        vec.setX(x);
        vec.setZ(z);
        return vec;
    }

    // =====================================================================================
    //  NORMAL PROJECTILE TRAILS
    // =====================================================================================

    @EventHandler
    public void onBowShoot(EntityShootBowEvent event) {
        // Only players get trails, so a skeleton or other shooter returns here.
        if (!(event.getEntity() instanceof Player player)) return;
        
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() != Material.BOW) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.ELVENBOW) return;

        // Below level 7 the arrow flies as normal with no trail.
        if (profile.getLevel() >= 7) {
            Entity proj = event.getProjectile();
            Particle.DustOptions trailDust = new Particle.DustOptions(getSafeAuraColor(profile), 0.9f);

            // The trail follows the projectile's live location each tick and stops once the
            // projectile is dead or has landed.
            new BukkitRunnable() {
                @Override
                public void run() {
                    if (proj.isDead() || proj.isOnGround()) {
                        cancel();
                        return;
                    }
                    try {
                        proj.getWorld().spawnParticle(Particle.DUST, proj.getLocation(), 5, 0.05, 0.05, 0.05, 0, trailDust);
                    } catch (Exception ignored) {}
                }
            }.runTaskTimer(plugin, 0L, 1L);
        }
    }
}
