/*
 * Gives players whose AuraProfile reports a WARLOCK aura three spells while their main-hand item
 * carries the wand-tier key in its persistent data. Sneak plus right-click cycles the selection
 * and shows it as a subtitle. The swap-hand key casts, after checking the exhaustion lockout and a
 * gauge of at least 10%. Each spell runs its own cooldown through checkCooldown and returns
 * whether it fired; only then is aura spent and the spell index added to a rotation set. Once all
 * three distinct spells are in the set, it is cleared and a random 5 to 7 second lockout starts.
 * Leeching Shot works in two stages: one cast marks a target, and a later cast drains it.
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
import org.bukkit.event.EventPriority;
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

public class WarlockAuraListener implements Listener {

    /**
     * Used to schedule the timed spell tasks and to look up marked entities by UUID.
     */
    private final KnightsDuelPlugin plugin;

    // Cycling state
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();

    // Cooldowns
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();

    // Marked targets for Leeching Shot (Shooter -> Target)
    private final Map<UUID, UUID> leechingMarkedTargets = new HashMap<>();

    // Exhaustion system
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>(); // Defenseless lockout timer
    /**
     * Holds indices used since the last exhaustion. Repeating one spell does not grow the set, so
     * only using all three distinct spells triggers the lockout.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>(); // Keep track of what spells you have used

    /**
     * The index order matches the switch in onSpellCast. "Dark Pulse" and "Warlock Thundering"
     * also serve as cooldown keys, while Leeching Shot uses its own two keys.
     */
    private static final String[] SPELL_NAMES = {
            "Dark Pulse", "Leeching Shot", "Warlock Thundering"
    };

    /**
     * Near-black dust at size 1.2, shared by the Dark Pulse and Leeching Shot trails.
     */
    private static final Particle.DustOptions BLACK_DUST = new Particle.DustOptions(Color.fromRGB(20, 20, 20), 1.2f);
    private static final Particle.DustOptions PURPLE_DUST = new Particle.DustOptions(Color.PURPLE, 1.5f);


    public WarlockAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A wand is recognised by the persistent-data key alone, whatever its material.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer().has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Passing also records now as the last use, so a true result starts the cooldown, and callers
     * must go on to cast. A missing key defaults to 0, so the first use always passes. The
     * remaining seconds are truncated: with 1500 ms and 700 ms elapsed, 800 / 1000 shows "0s".
     */
    private boolean checkCooldown(Player player, String ability, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        // Creates the player's inner map on first use, so the get below never returns null.
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        Map<String, Long> playerCooldowns = cooldowns.get(uuid);

        long lastUsed = playerCooldowns.getOrDefault(ability, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUsed < cooldownMillis) {
            long remaining = (cooldownMillis - (now - lastUsed)) / 1000;
            player.sendMessage(Component.text("⏳ " + ability + " is on cooldown for " + remaining + "s!", NamedTextColor.RED));
            return false;
        }

        playerCooldowns.put(ability, now);
        return true;
    }

    /* -------------------------------------------------------------------------------------------- */
    /* 1. CYCLING SPELLS (Sneak + Right-Click) */
    /* -------------------------------------------------------------------------------------------- */
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack wand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(wand) || profile.getAuraType() != AuraProfile.AuraType.WARLOCK) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled before the hand check so the off-hand event is suppressed too. Only the
            // main-hand event advances the index.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            UUID uuid = player.getUniqueId();
            int current = activeSpellIndex.getOrDefault(uuid, 0);
            // Wraps with the modulo, so 2 goes back to 0.
            int next = (current + 1) % SPELL_NAMES.length;
            activeSpellIndex.put(uuid, next);

            // Titles + Sounds
            Component spellMessage = Component.text("🔮 Selected: ", NamedTextColor.DARK_PURPLE)
                    .append(Component.text(SPELL_NAMES[next], NamedTextColor.LIGHT_PURPLE, TextDecoration.BOLD))
                    .decoration(TextDecoration.ITALIC, false);

            // The title line is empty and the spell appears as the subtitle, shown with no fade-in
            // for 1.25 s and faded out over 0.5 s.
            Title title = Title.title(
                    Component.empty(), spellMessage,
                    Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
            );
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
        }
    }

    /* -------------------------------------------------------------------------------------------- */
    /* 2. CASTING SPELLS (F / Swap-Hand) & EXHAUSTION LOGIC */
    /* -------------------------------------------------------------------------------------------- */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack wand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(wand) || profile.getAuraType() != AuraProfile.AuraType.WARLOCK) return;
        // The swap is cancelled for every WARLOCK wand holder, even when the lockout, gauge or
        // cooldown check then refuses the cast.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Check if Warlock is currently locked out in Defenseless state
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        if (now < lockoutEnd) {
            // Rounds up by adding one. 2300 ms left shows 3 s, and exactly 2000 ms also shows 3 s.
            long remainingSec = ((lockoutEnd - now) / 1000) + 1;
            player.sendMessage(Component.text("⚡ Defenseless! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Check Aura resource (costs 10%, spent below once the spell is cast)
        if (profile.getGauge() < 0.10f) {
            // The gauge is only read here. It is spent after the spell reports a cast, so a spell
            // refused by its cooldown costs nothing.
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // A player who never cycled casts index 0, Dark Pulse.
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);

        // Execute Spells & Theatrical VFX
        boolean cast = switch (spellIndex) {
            // Each case returns false when its own cooldown refuses. An out-of-range index falls
            // to the default case and also casts nothing.
            case 0 -> executeDarkPulse(player, profile);
            case 1 -> executeLeechingShot(player, profile);
            case 2 -> executeThundering(player, profile);
            default -> false;
        };
        // A spell still on its own cooldown casts nothing, so no aura is spent and the rotation is
        // left as it was.
        if (!cast) return;
        // The gauge was shown above to be at least 0.10, and it is spent only now that a spell has
        // fired.
        profile.consumeGauge(0.10f);

        // --- MULTI-SPELL COOLDOWN QUICK DEBUFF WINDOW ---
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // A repeated index leaves the set unchanged.
        usedSet.add(spellIndex);

        // For example, the casts 0, 0, 1, 2 fill the set to {0, 1, 2} on the fourth cast and
        // trigger the lockout.
        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear();
            // Inflict a random 5.0-7.0s lockout (5000 to 7000 ms)
            long cooldownDurationMillis = (long) (5000 + Math.random() * 2000);
            // The end time is measured from the now read at the start of this event.
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            // Shown with one decimal, so 6234 ms reads "6.2".
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! You are left defenseless for " + String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    /* -------------------------------------------------------------------------------------------- */
    /* DARK PULSE: Laser-like Spread Shot with Particles & Damage/Debuffs */
    /* -------------------------------------------------------------------------------------------- */
    private boolean executeDarkPulse(Player player, AuraProfile profile) {
        // The 1.5 s cooldown is recorded before any ray fires.
        if (!checkCooldown(player, "Dark Pulse", 1500)) return false;

        Location eyeLoc = player.getEyeLocation();
        // The direction is normalized so the ray length and the particle spacing are in blocks.
        Vector baseDir = eyeLoc.getDirection().normalize();
        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ENDER_DRAGON_SHOOT, 0.6f, 1.2f);

        // Fire a sleek, focused spread of 5 high-precision laser blasts
        for (int i = -2; i <= 2; i++) {
            // i runs from -2 to 2, giving five rays at -0.24, -0.12, 0, 0.12 and 0.24 radians.
            double angle = i * 0.12; // Horizontal spread arc
            Vector spreadDir = baseDir.clone();

            // Apply rotation to the vector
            double cos = Math.cos(angle);
            double sin = Math.sin(angle);
            // Rotates the X and Z parts about the vertical axis and leaves Y unchanged, so a
            // pitched aim keeps its pitch.
            double x = spreadDir.getX() * cos - spreadDir.getZ() * sin;
            double z = spreadDir.getX() * sin + spreadDir.getZ() * cos;
            spreadDir.setX(x);
            spreadDir.setZ(z);

            // Traces up to 18 blocks with a 0.5 ray size. Blocks stop it, fluids are ignored, and
            // only living entities other than the caster count as hits.
            RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, spreadDir, 18.0, FluidCollisionMode.NEVER, true, 0.5, e -> e instanceof LivingEntity && !e.equals(player));

            // The particle line stops at the hit point, or runs the full 18 blocks on a miss.
            double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null)
                    ? eyeLoc.toVector().distance(rayTrace.getHitPosition()) : 18.0;

            // Particle laser line advancing toward target
            for (double d = 0.5; d < maxDist; d += 0.5) {
                // A particle pair is placed every 0.5 blocks along this ray.
                Location pLoc = eyeLoc.clone().add(spreadDir.clone().multiply(d));
                pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.03, 0.03, 0.03, BLACK_DUST);

                // Adds a cool sleek glowing embers trail along the laser pulse
                pLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 1, 0.0, 0.0, 0.0, 0.01);
            }

            // Impact effect, area damage, and debuffs
            if (rayTrace != null && rayTrace.getHitPosition() != null) {
                Location hitLoc = rayTrace.getHitPosition().toLocation(player.getWorld());
                hitLoc.getWorld().spawnParticle(Particle.EXPLOSION, hitLoc, 1);
                hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.7f, 1.4f);

                // Damages everything in a 2-block box around each impact. Rays that land near each
                // other can each hit the same entity, up to five times in all.
                for (Entity e : hitLoc.getWorld().getNearbyEntities(hitLoc, 2.0, 2.0, 2.0)) {
                    if (e instanceof LivingEntity target && !target.equals(player)) {
                        // Clearing the invulnerability ticks lets each ray's 5 damage land even
                        // right after another hit.
                        target.setNoDamageTicks(0);
                        target.damage(5.0, player);
                        // 120 ticks is 6 seconds of Weakness II and Blindness I.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 120, 1));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 120, 0));
                    }
                }
            }
        }

        player.sendMessage(Component.text("🌑 Dark Pulse unleashed!", NamedTextColor.DARK_PURPLE));
        // Reports a cast even when every ray missed, so aura is still spent.
        return true;
    }

    /* -------------------------------------------------------------------------------------------- */
    /* LEECHING SHOT: Combined Mark + Trigger Execution */
    /* -------------------------------------------------------------------------------------------- */
    private boolean executeLeechingShot(Player player, AuraProfile profile) {
        UUID playerUUID = player.getUniqueId();
        // The entity this caster marked earlier, if any.
        UUID markedTargetUUID = leechingMarkedTargets.get(playerUUID);

        // Check if there's an existing mark to trigger
        if (markedTargetUUID != null) {
            // Returns null when no entity with that UUID is loaded, which falls to the else
            // branch.
            Entity targetEntity = plugin.getServer().getEntity(markedTargetUUID);

            // The world check must come before the distance call, because Location.distance throws
            // for locations in different worlds. The target must be alive and within 20 blocks.
            if (targetEntity instanceof LivingEntity target && !target.isDead() && target.getWorld().equals(player.getWorld()) && target.getLocation().distance(player.getLocation()) <= 20.0) {
                // Trigger Active Leech (4s cooldown)
                if (!checkCooldown(player, "Leeching Shot (Trigger)", 4000)) return false;

                // Damage target 5 hearts (10 damage points) and grant the caster Absorption
                target.setNoDamageTicks(0);
                // 10 damage points equal 5 hearts. The invulnerability reset before it lets the
                // hit land right after other damage.
                target.damage(10.0, player);

                // Removes the glow that marked the target.
                target.removePotionEffect(PotionEffectType.GLOWING);
                // Amplifier 3 is Absorption IV, lasting 600 ticks.
                player.addPotionEffect(new PotionEffect(PotionEffectType.ABSORPTION, 600, 3)); // 30s duration

                // Gritty dark VFX
                Location tLoc = target.getLocation().add(0, 1, 0);
                tLoc.getWorld().spawnParticle(Particle.SOUL, tLoc, 25, 0.4, 0.6, 0.4, 0.05);
                tLoc.getWorld().playSound(tLoc, Sound.ENTITY_WITHER_HURT, 0.8f, 1.2f);

                player.sendMessage(Component.text("💀 Leech successful! Stole 5 hearts from target.", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));
                // Clears the mark, so the next cast marks again. If the trigger cooldown refused
                // above, the mark would still be kept.
                leechingMarkedTargets.remove(playerUUID);
                return true;
            } else {
                // A mark that is dead, unloaded, in another world or too far away is dropped, and
                // the same cast goes on to fire a new marking shot.
                leechingMarkedTargets.remove(playerUUID);
            }
        }

        // If no mark exists, attempt to mark target (uses the 2 second cooldown check for marking)
        if (!checkCooldown(player, "Leeching Shot (Mark)", 2000)) return false;

        // The marking shot has a 2-second cooldown of its own.
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection();
        // Traces like Dark Pulse but with one ray of 20 blocks.
        RayTraceResult rayTrace = player.getWorld().rayTrace(eyeLoc, direction, 20.0, FluidCollisionMode.NEVER, true, 0.5, e -> e instanceof LivingEntity && !e.equals(player));

        double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null)
                ? eyeLoc.toVector().distance(rayTrace.getHitPosition()) : 20.0;

        // Visual trace of the shot
        for (double d = 0.5; d < maxDist; d += 0.4) {
            // Trail particles are spaced 0.4 blocks apart.
            Location pLoc = eyeLoc.clone().add(direction.clone().multiply(d));
            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.01, 0.01, 0.01, BLACK_DUST);
        }
        player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.8f, 1.5f);

        // A miss still returns true, so aura is spent, the index counts toward exhaustion and the
        // mark cooldown runs.
        if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity hitTarget) {
            // Mark the target
            leechingMarkedTargets.put(playerUUID, hitTarget.getUniqueId());
            // 200 ticks is 10 seconds of glow. The map entry outlives the glow and is cleared only
            // by a drain or by the validity check above.
            hitTarget.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 200, 0)); // 10 seconds glowing duration

            // Mark indicator effect on hit entity
            Location hitLoc = hitTarget.getLocation().add(0, 1, 0);
            hitLoc.getWorld().spawnParticle(Particle.DUST, hitLoc, 15, 0.3, 0.5, 0.3, PURPLE_DUST);
            hitLoc.getWorld().playSound(hitLoc, Sound.BLOCK_RESPAWN_ANCHOR_SET_SPAWN, 1.0f, 0.8f);

            player.sendMessage(Component.text("🎯 Target marked with Leeching Shot! Cast again to drain.", NamedTextColor.DARK_PURPLE));
        } else {
            player.sendMessage(Component.text("❌ Marking shot missed!", NamedTextColor.RED));
        }
        return true;
    }

    /* -------------------------------------------------------------------------------------------- */
    /* WARLOCK THUNDERING: 12-Block travelling directed electric trail */
    /* -------------------------------------------------------------------------------------------- */
    private boolean executeThundering(Player player, AuraProfile profile) {
        // 8-second cooldown.
        if (!checkCooldown(player, "Warlock Thundering", 8000)) return false;

        player.sendMessage(Component.text("⚡ Summoning Dark Thunder...", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 0.5f, 0.5f);

        // Flattened to the horizontal plane so the trail runs level with the ground, whatever the
        // pitch.
        Vector dir = player.getLocation().getDirection().setY(0).normalize();
        // dir stays a unit vector. Bursts land at 0, 0.5, 2, 2.5 … 12, 12.5 blocks past startLoc,
        // which is 2 blocks ahead and fixed at cast time.
        Location startLoc = player.getLocation().add(dir.clone().multiply(2));

        // Runs every 3 ticks. distance takes the values 0, 2, 4 up to 12 over seven active runs,
        // and the eighth run cancels. It also stops early if the caster goes offline.
        new BukkitRunnable() {
            int distance = 0;

            @Override
            public void run() {
                if (distance > 12 || !player.isOnline()) {
                    cancel();
                    return;
                }

                for (int i = 0; i < 2; i++) {
                    Location hitLoc = startLoc.clone().add(dir.clone().multiply(distance + (i * 0.5)));
                    // Snaps each burst to the top solid block of its column, so the trail follows
                    // terrain and lands on roofs.
                    hitLoc.setY(player.getWorld().getHighestBlockYAt(hitLoc));

                    hitLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, hitLoc, 10, 0.3, 0.1, 0.3, 0.05);
                    // A purple-tinted flash at the burst point.
                    hitLoc.getWorld().spawnParticle(Particle.FLASH, hitLoc, 1, 0.0, 0.0, 0.0, 0.0, Color.PURPLE);
                    hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_LIGHTNING_BOLT_IMPACT, 0.7f, 1.2f);

                    // Each burst resets invulnerability. With a 2.5 radius and bursts half a block
                    // apart, one target can take several 10-damage hits per tick.
                    triggerThunderingBurst(player, hitLoc);
                }
                distance += 2;
            }
        }.runTaskTimer(plugin, 0, 3);
        // Returns as soon as the task is scheduled, so aura and rotation are recorded before the
        // trail finishes.
        return true;
    }

    private void triggerThunderingBurst(Player player, Location hitLoc) {
        // Hits living entities in a 2.5-block box around the burst, excluding the caster.
        for (Entity e : hitLoc.getWorld().getNearbyEntities(hitLoc, 2.5, 2.5, 2.5)) {
            if (e instanceof LivingEntity target && !target.equals(player)) {
                target.setNoDamageTicks(0);
                target.damage(10.0, player);
                target.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 40, 0));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                // Adds 0.5 upward to the target's current velocity, so overlapping bursts stack
                // the lift.
                Vector upward = new Vector(0, 0.5, 0);
                target.setVelocity(target.getVelocity().add(upward));
            }
        }
    }
}
