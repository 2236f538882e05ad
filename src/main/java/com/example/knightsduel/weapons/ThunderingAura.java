/*
 * Gives players whose AuraProfile type is STORM three axe spells. A sneaking right-click cycles
 * the selected spell once aura level is at least 7, and the swap-hands key casts it if a shared
 * 3.5 s cooldown has expired and 10% gauge can be consumed. The handler turns the stored index
 * into a name from SPELL_NAMES, and executeSpell matches on the same strings, so the array entries
 * and case labels must stay identical. Each spell runs as a timed scheduler task after the cast
 * returns.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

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

public class ThunderingAura implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * A missing entry reads as 0, Thundering Entrance. Since cycling needs level 7, lower-level
     * players can only ever cast that spell.
     */
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * Epoch milliseconds until the next cast is allowed. One value covers all three spells.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    private static final String[] SPELL_NAMES = {
            "Thundering Entrance",
            "Lightning Fast Chase",
            "Asguardian Rage"
    };

    public ThunderingAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Matches by material name suffix: NETHERITE_AXE passes, but DIAMOND_PICKAXE does not, since
     * its name ends in "KAXE" with no underscore before AXE.
     */
    private boolean isAxe(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String type = item.getType().name();
        return type.endsWith("_AXE");
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(mainHand) || profile.getAuraType() != AuraProfile.AuraType.STORM) return;

        // Cycle spell choice: Crouch + Right Click
        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) && player.isSneaking()) {
            // Cancelling comes before the hand check, so both hand copies of the click are
            // cancelled but only the main-hand copy cycles.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (profile.getLevel() >= 7) {
                int currentIndex = selectedSpellIndex.getOrDefault(player.getUniqueId(), 0);
                // Example: index 2 gives (2 + 1) % 3 = 0, wrapping back to Thundering Entrance.
                currentIndex = (currentIndex + 1) % SPELL_NAMES.length;
                selectedSpellIndex.put(player.getUniqueId(), currentIndex);
                player.sendMessage("§e[Thundering Aura] Selected Spell: §b" + SPELL_NAMES[currentIndex]);
            } else {
                player.sendMessage("§cYour aura level must be at least 7 to cycle spells!");
            }
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(mainHand) || profile.getAuraType() != AuraProfile.AuraType.STORM) return;

        // Cancelling up front stops an axe holder's hands from swapping even when the cast is then
        // refused.
        event.setCancelled(true);

        int index = selectedSpellIndex.getOrDefault(player.getUniqueId(), 0);
        String spell = SPELL_NAMES[index];

        // Cooldown check
        long cooldownEnd = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown is checked before the gauge, so a refused press costs no aura. The new
        // cooldown is set right after the spell starts, not when its scheduled effects end.
        if (cooldownEnd > System.currentTimeMillis()) {
            player.sendMessage("§cThis aura is on cooldown!");
            return;
        }

        // Consume 10% aura
        if (!profile.consumeGauge(0.1f)) {
            player.sendMessage("§cNot enough Aura! (Requires 10%)");
            return;
        }

        // Execute chosen thundering spell!
        executeSpell(player, spell, profile);

        // 3.5 second cooldown
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + 3500L);
    }

    /**
     * Dispatches on the spell name; a string that matches no case does nothing.
     */
    private void executeSpell(Player player, String spell, AuraProfile profile) {
        switch (spell) {
            case "Thundering Entrance" -> {
                // Leap into the air, strike on landing
                player.setVelocity(player.getVelocity().setY(0.8));
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 0));
                player.sendMessage("§bThundering Entrance activated!");

                new BukkitRunnable() {
                    private int ticks = 0;

                    @Override
                    public void run() {
                        // The task starts one tick late and counts every tick. Landing is ignored
                        // for the first 5 ticks so the ground at take-off does not trigger the
                        // strike. After 100 ticks (about 5 s) in the air it gives up without
                        // striking.
                        ticks++;
                        if (!player.isOnline() || player.isDead() || ticks > 100) {
                            cancel();
                            return;
                        }

                        if (ticks > 5 && player.isOnGround()) {
                            cancel();
                            // Trigger lightning strikes on nearby entities (4 block radius)
                            for (LivingEntity entity : player.getWorld().getLivingEntities()) {
                                // A squared distance of 16.0 is a 4-block radius. The loop scans
                                // every living entity in the world and calls real lightning, not
                                // the visual-only effect, on each one in range.
                                if (entity != player && entity.getLocation().distanceSquared(player.getLocation()) <= 16.0) {
                                    player.getWorld().strikeLightning(entity.getLocation());
                                }
                            }
                        }
                    }
                }.runTaskTimer(plugin, 1L, 1L);
            }
            case "Lightning Fast Chase" -> {
                // Thunder strike effect + dash
                player.getWorld().strikeLightningEffect(player.getLocation());
                player.sendMessage("§eLightning Fast Chase executed!");
                
                new BukkitRunnable() {
                    private int steps = 0;
                    @Override
                    public void run() {
                        // Ten steps, 2 ticks apart, make about a one-second dash. A final visual
                        // bolt marks the end point, including when the dash stops early.
                        if (steps >= 10 || !player.isOnline() || player.isDead()) {
                            cancel();
                            player.getWorld().strikeLightningEffect(player.getLocation());
                            return;
                        }
                        // The velocity is reapplied every step from the current look direction, so
                        // the player steers the dash. A unit direction times 1.8 sets the speed.
                        player.setVelocity(player.getLocation().getDirection().multiply(1.8));
                        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, player.getLocation(), 20, 0.5, 0.5, 0.5, 0.1);
                        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.3f, 2.0f);
                        steps++;
                    }
                }.runTaskTimer(plugin, 0L, 2L);
            }
            case "Asguardian Rage" -> {
                // Slowness IV for 40 ticks matches the 40-tick delay before the blast below.
                player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 3));
                player.sendMessage("§4Asguardian Rage charging...");
                
                new BukkitRunnable() {
                    private int chargeTicks = 0;
                    @Override
                    public void run() {
                        // The count rises before the check, so runs at 0–35 draw sparks (8 runs)
                        // and the run at 40 stops. This task is only visual; the blast below is
                        // scheduled on its own.
                        chargeTicks += 5;
                        if (chargeTicks > 40 || !player.isOnline() || player.isDead()) {
                            cancel();
                            return;
                        }
                        player.getWorld().spawnParticle(Particle.ELECTRIC_SPARK, player.getLocation().add(0, 1, 0), 15, 0.6, 0.6, 0.6, 0.1);
                        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_CONDUIT_AMBIENT, 0.5f, 0.5f);
                    }
                }.runTaskTimer(plugin, 0L, 5L);

                // Fires 40 ticks after the cast whether or not the charge task ran to the end; it
                // is skipped if the caster is dead or offline by then. A power-3 explosion with no
                // fire or block damage is followed by 8 damage, Slowness III and Blindness for 100
                // ticks on every living entity within a 6-block box.
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        if (!player.isOnline() || player.isDead()) return;
                        player.getWorld().spawnParticle(Particle.EXPLOSION, player.getLocation(), 1);
                        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 1.0f, 0.5f);
                        player.getWorld().createExplosion(player.getLocation(), 3.0f, false, false, player);
                        
                        for (Entity entity : player.getNearbyEntities(6.0, 6.0, 6.0)) {
                            if (entity instanceof LivingEntity && entity != player) {
                                LivingEntity living = (LivingEntity) entity;
                                living.damage(8.0, player);
                                living.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                                living.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 100, 0));
                            }
                        }
                    }
                }.runTaskLater(plugin, 40L);
            }
        }
    }
}
