/*
 * Gives players two evasive moves that share one 3000 ms cooldown per player. Jumping while
 * sneaking sends a ground dodge along the facing direction. Starting to sneak in mid-air, while
 * wearing Feather Falling armor and with more than 4 blocks of open space below, sends a longer
 * air dash. Both moves then open a 12-tick window in invulnerableDodging, during which onDamage
 * cancels every damage event for that player.
 */
package com.example.knightsduel;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class DodgeMechanic implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Last dodge time per player. Both triggers read and write it, so a ground dodge also blocks
     * an air dash for 3 s, and the other way round.
     */
    private final Map<UUID, Long> dodgeCooldowns = new HashMap<>();
    /**
     * Players inside an active invulnerability window: grantInvulnerability adds them and a
     * delayed task removes them.
     */
    private final Set<UUID> invulnerableDodging = new HashSet<>();
    private static final long COOLDOWN_MS = 3000L;

    public DodgeMechanic(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Trigger 1: Sneak + Jump
     */
    @EventHandler
    public void onPlayerJump(PlayerJumpEvent event) {
        Player player = event.getPlayer();
        // Only jumps made while already sneaking count; PlayerJumpEvent is a Paper event.
        if (!player.isSneaking()) return;

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastDodge = dodgeCooldowns.getOrDefault(uuid, 0L);

        if (now - lastDodge < COOLDOWN_MS) return;

        dodgeCooldowns.put(uuid, now);
        performDodge(player, 1.4);
    }

    /**
     * Trigger 2: Mid-Air Shift Dash (Instant Trigger)
     */
    @EventHandler
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();
        if (!event.isSneaking()) return;

        // Player must be airborne
        if (player.isOnGround()) return;

        // Must wear armor enchanted with Feather Falling
        int maxFeatherFalling = getMaxFeatherFallingLevel(player);
        // Highest Feather Falling level on any worn armor piece; 0 means none, so there is no
        // dash.
        if (maxFeatherFalling <= 0) return;

        // Require at least 5 blocks of air below the player
        double airDistance = getAirDistance(player);
        // getAirDistance counts whole non-solid blocks, so this requires at least 5 of them.
        if (airDistance <= 4.0) {
            return;
        }

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lastDodge = dodgeCooldowns.getOrDefault(uuid, 0L);

        if (now - lastDodge < COOLDOWN_MS) return;

        dodgeCooldowns.put(uuid, now);

        // Lv1 = 5 blocks, Lv4 = 11 blocks
        int dashBlocks = 5 + (maxFeatherFalling - 1) * 2;
        // Scale dash velocity with the dash distance
        double velocityMultiplier = dashBlocks * 0.35;
        // For example, level 2 gives 5 + 1 × 2 = 7 blocks and a multiplier of 7 × 0.35 = 2.45,
        // while level 4 gives 11 and 3.85. Levels above 4 keep growing by the same formula.
        performAirDash(player, velocityMultiplier);
    }

    /**
     * Takes the highest level across armor slots, not the sum; null slots are skipped.
     */
    private int getMaxFeatherFallingLevel(Player player) {
        int maxLevel = 0;
        for (ItemStack item : player.getInventory().getArmorContents()) {
            if (item != null && item.containsEnchantment(Enchantment.FEATHER_FALLING)) {
                int lvl = item.getEnchantmentLevel(Enchantment.FEATHER_FALLING);
                if (lvl > maxLevel) {
                    maxLevel = lvl;
                }
            }
        }
        return maxLevel;
    }

    private double getAirDistance(Player player) {
        Location loc = player.getLocation().clone();
        double distance = 0.0;
        // Walks down one block at a time from the feet, counting blocks until the first solid one,
        // the world's minimum height, or 30 blocks. For example, feet in block 70 with solid
        // ground at block 64 gives 5 (blocks 69 to 65).
        while (loc.getY() > player.getWorld().getMinHeight() && distance < 30.0) {
            loc.subtract(0, 1.0, 0);
            Block block = loc.getBlock();
            if (!block.getType().isAir() && block.getType().isSolid()) {
                break;
            }
            distance += 1.0;
        }
        return distance;
    }

    private void performDodge(Player player, double speed) {
        // Keeps only the horizontal part of the look direction. Looking straight up or down leaves
        // a zero vector, which cannot be normalized, so positive Z is used instead.
        Vector dir = player.getLocation().getDirection().setY(0);
        if (dir.lengthSquared() > 0) {
            dir.normalize();
        } else {
            dir = new Vector(0, 0, 1);
        }

        // Horizontal speed is 1.4 when called from onPlayerJump, with a small 0.15 lift.
        Vector dodgeVel = dir.multiply(speed).setY(0.15);
        player.setVelocity(dodgeVel);

        Location loc = player.getLocation();
        loc.getWorld().playSound(loc, Sound.ENTITY_BREEZE_WIND_BURST, 0.6f, 1.8f);
        // Particle failures are swallowed so the dodge still grants invulnerability.
        try {
            loc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, loc.clone().add(0, 0.8, 0), 2, 0.2, 0.2, 0.2, 0);
            loc.getWorld().spawnParticle(Particle.CLOUD, loc, 8, 0.3, 0.1, 0.3, 0.05);
        } catch (Exception ignored) {}

        grantInvulnerability(player);
    }

    private void performAirDash(Player player, double speed) {
        Vector dir = player.getLocation().getDirection().setY(0);
        if (dir.lengthSquared() > 0) {
            dir.normalize();
        } else {
            dir = new Vector(0, 0, 1);
        }

        // A near-flat 0.05 lift makes the dash carry the player sideways rather than upward.
        Vector dashVel = dir.multiply(speed).setY(0.05);
        player.setVelocity(dashVel);

        Location loc = player.getLocation();
        loc.getWorld().playSound(loc, Sound.ENTITY_ENDER_DRAGON_FLAP, 0.8f, 1.5f);
        loc.getWorld().playSound(loc, Sound.ENTITY_BREEZE_WIND_BURST, 1.0f, 1.2f);
        try {
            loc.getWorld().spawnParticle(Particle.CLOUD, loc.clone().add(0, 0.5, 0), 15, 0.4, 0.2, 0.4, 0.08);
            loc.getWorld().spawnParticle(Particle.SONIC_BOOM, loc, 1, 0, 0, 0, 0);
        } catch (Exception ignored) {}

        grantInvulnerability(player);
    }

    private void grantInvulnerability(Player player) {
        UUID uuid = player.getUniqueId();
        invulnerableDodging.add(uuid);

        new BukkitRunnable() {
            @Override
            public void run() {
                invulnerableDodging.remove(uuid);
            }
        }.runTaskLater(plugin, 12L); // i-frames for 12 ticks (0.6 seconds)
    }

    /**
     * Cancels all damage while the player has an active invulnerable dodge window
     */
    @EventHandler
    public void onDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player) {
            if (invulnerableDodging.contains(player.getUniqueId())) {
                // Every damage cause is cancelled, falls included, and the sound plays for each
                // hit absorbed.
                event.setCancelled(true);
                
                player.getWorld().playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_LEATHER, 0.8f, 2.0f);
            }
        }
    }
}
