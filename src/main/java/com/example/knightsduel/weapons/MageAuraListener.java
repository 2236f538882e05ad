/*
 * Runs a three-spell kit for players holding a wand whose AuraProfile type is MAGE. Sneaking with
 * a right-click moves a per-player spell index, and the swap-hands key casts the selected spell
 * after a lockout check and a 10% gauge cost. Each cast adds its index to a per-player rotation
 * set; once all three are in it, the set is cleared and a 5–7 second lockout starts. Temporal
 * Barrier writes an expiry into temporalShieldEndTime, and the damage handler reads and removes it
 * on the first hit. Fireball and Missile Barrage run repeating scheduler tasks that end in a
 * follow-up strike. All state is held in UUID-keyed maps.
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
import org.bukkit.Material;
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
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class MageAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;

    // Selected spell per player
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    
    // Active status effects (expiration time timestamps)
    private final Map<UUID, Long> temporalShieldEndTime = new HashMap<>();
    /**
     * Epoch milliseconds before which onSpellCast refuses to cast. A missing entry reads as 0,
     * which means no lockout.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    
    // Tracks which spells have been cast in the current full rotation (0, 1, 2)
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    /**
     * Array position is the spell index: 0 Fireball, 1 Temporal Barrier, 2 Missile Barrage,
     * matching the switch in onSpellCast. Its length is both the cycling modulus and the rotation
     * size that triggers exhaustion.
     */
    private static final String[] SPELL_NAMES = {
        "Fireball",
        "Temporal Barrier",
        "Missile Barrage"
    };

    public MageAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Any item whose meta container holds a STRING under KEY_WAND_TIER counts as a wand; the
     * stored value itself is not checked. Null items and items without meta are rejected.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        return container.has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Only a sneaking right-click, on air or a block, changes the spell. Any other interaction
     * with the wand is left uncancelled and passes through unchanged.
     */
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.MAGE) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelling comes before the hand check, so the off-hand copy of the interaction is
            // cancelled as well. Only the main-hand copy advances the index, which stops one click
            // from moving it twice.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            UUID uuid = player.getUniqueId();
            int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
            // Example: an index of 2 gives (2 + 1) % 3 = 0. A player with no entry reads as 0, so
            // their first cycle selects 1, Temporal Barrier.
            int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
            activeSpellIndex.put(uuid, nextIndex);

            Component spellMessage = Component.text("✨ Selected: ", NamedTextColor.AQUA)
                    .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.GOLD, TextDecoration.BOLD))
                    .decoration(TextDecoration.ITALIC, false);

            // The main title line is empty and the spell name is shown as the subtitle: no
            // fade-in, a 1.25 s stay and a 0.5 s fade-out.
            Title title = Title.title(
                    Component.empty(),
                    spellMessage,
                    Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
            );
            player.showTitle(title);
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
        }
    }

    /**
     * The swap-hands key is the cast button.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.MAGE) return;

        // Cancelling before any check means wand holders never swap hands, even when the cast
        // fails on lockout or gauge.
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // 1. Check active exhaustion cooldown lockout
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        // The lockout is tested before the gauge, so a press during lockout spends no aura.
        if (now < lockoutEnd) {
            // Integer division plus one keeps the shown value above zero. Example: 1500 ms left
            // gives 1 + 1 = 2 s, and 200 ms left gives 0 + 1 = 1 s.
            long remainingSec = (lockoutEnd - now) / 1000L + 1L;
            player.sendMessage(Component.text("⚡ Defenseless! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 2. Consume 10% aura gauge
        if (!profile.consumeGauge(0.1f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // 3. Cast active spell
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        // The index can only be 0–2 because it is set solely through the modulo above. The spells
        // are only started here; Fireball and Barrage land later in scheduled tasks, so the
        // rotation and lockout below are updated at cast time, not when the effects resolve.
        switch (spellIndex) {
            case 0 -> executeFireball(player);
            case 1 -> executeTemporalBarrier(player);
            case 2 -> executeMissileBarrage(player);
        }

        // 4. Update rotation track set
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // A set ignores repeats. Casting Fireball twice and then Barrier leaves {0, 1}, and only a
        // Barrage cast brings the size to 3.
        usedSet.add(spellIndex);

        // 5. Rotation Complete! Trigger 5 to 7 seconds defenseless cooldown
        if (usedSet.size() >= SPELL_NAMES.length) {
            // The cast that completes the rotation still goes through; the lockout applies only to
            // later presses. Clearing the set starts the next rotation fresh.
            usedSet.clear();
            
            // Random cooldown between 5000ms to 7000ms (5-7 seconds)
            long cooldownDurationMillis = 5000L + (long) (Math.random() * 2000.0);
            // Math.random() is in [0, 1), so the duration is in [5000, 7000) ms. Example: 0.25
            // gives 5500 ms, shown as "5.5s". The end time is measured from the `now` read at the
            // top of the handler.
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);

            player.sendMessage(Component.text("⚠️ Rotation Exhausted! You are left defenseless for " + String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    // --- SPELL 1: FIREBALL ---
    private void executeFireball(Player player) {
        // Announces the charge; the explosion itself happens in fireFinalFireball once the
        // charging task below finishes.
        player.sendMessage(Component.text("🔥 Charging Fireball...", NamedTextColor.GOLD));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.0f, 0.5f);

        // 1-second (20 ticks) charging phase with particles
        new BukkitRunnable() {
            // The task runs every 2 ticks with no initial delay and adds 2 each run. Runs at ticks
            // 0–18 draw particles (10 runs), and the run at 20 fires, about one second after the
            // cast.
            int ticks = 0;
            @Override
            public void run() {
                // If the caster goes offline mid-charge, the task stops without firing. The gauge
                // was already consumed in onSpellCast.
                if (!player.isOnline() || ticks >= 20) {
                    cancel();
                    if (player.isOnline()) {
                        fireFinalFireball(player);
                    }
                    return;
                }

                Location loc = player.getLocation().add(0, 1, 0);
                player.getWorld().spawnParticle(Particle.FLAME, loc, 10, 0.5, 0.5, 0.5, 0.05);
                player.getWorld().spawnParticle(Particle.SMOKE, loc, 5, 0.3, 0.3, 0.3, 0.02);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * Traces up to 30 blocks from the eye, skipping passable blocks and using a 0.5 entity ray
     * size. Living entities other than the caster can be hit.
     */
    private void fireFinalFireball(Player player) {
        Location eyeLoc = player.getEyeLocation();
        Vector direction = eyeLoc.getDirection().normalize();

        // Ray trace to find target block or entity
        RayTraceResult rayTrace = player.getWorld().rayTrace(
                eyeLoc,
                direction,
                30.0,
                FluidCollisionMode.NEVER,
                true,
                0.5,
                e -> e instanceof LivingEntity && !e.equals(player)
        );

        Location targetLoc;
        // A null result means nothing was hit within 30 blocks. The fallback point is 20 blocks
        // ahead; the direction is unit length, so multiply(20.0) gives exactly 20 blocks.
        if (rayTrace != null && rayTrace.getHitPosition() != null) {
            targetLoc = rayTrace.getHitPosition().toLocation(player.getWorld());
        } else {
            // Target 20 blocks away if nothing is hit
            targetLoc = eyeLoc.clone().add(direction.multiply(20.0));
        }

        // Explosion of power 8.0 that sets fires but breaks no blocks
        targetLoc.getWorld().createExplosion(targetLoc, 8.0f, true, false, player);

        // Explosive visual and auditory feedback
        targetLoc.getWorld().playSound(targetLoc, Sound.ENTITY_GENERIC_EXPLODE, 2.0f, 0.6f);
        targetLoc.getWorld().spawnParticle(Particle.EXPLOSION_EMITTER, targetLoc, 1);
        player.sendMessage(Component.text("💥 Fireball unleashed!", NamedTextColor.RED, TextDecoration.BOLD));
    }

    // --- SPELL 2: TEMPORAL BARRIER ---
    private void executeTemporalBarrier(Player player) {
        // The shield expiry and both potion effects last 2.5 s: 2500 ms and 50 ticks. Amplifier 1
        // means level II.
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        
        // Sets temporal shield buffer for 2.5 seconds (2500 ms)
        temporalShieldEndTime.put(uuid, now + 2500L);
        
        // Apply 2.5-second speed/resistance effects to supplement
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 50, 1));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 50, 1));
        
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_AMETHYST_BLOCK_CHIME, 1.0f, 0.8f);
        
        // Visually render bubble shield sphere particles for the 2.5-second duration
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Ticks are counted before the check, so runs at ticks 2–50 draw (25 runs) and the
                // run at 52 stops. The task also stops as soon as onTemporalShieldHit removes the
                // entry, because the default 0 is in the past.
                ticks += 2;
                if (ticks > 50 || !player.isOnline() || temporalShieldEndTime.getOrDefault(uuid, 0L) < System.currentTimeMillis()) {
                    cancel();
                    return;
                }

                Location center = player.getLocation().add(0, 1.0, 0);
                // Draw spherical shell
                for (double i = 0; i <= Math.PI; i += Math.PI / 4) {
                    // The polar angle i steps by π/4 from the top pole down; each ring has radius
                    // sin(i)·1.2 and height cos(i)·1.2. Each ring gets 8 points around, giving a
                    // 1.2-block shell centred 1 block above the feet. At i = 0 the radius is 0, so
                    // all 8 points fall on the top.
                    double radius = Math.sin(i) * 1.2;
                    double y = Math.cos(i) * 1.2;
                    for (double a = 0; a < Math.PI * 2; a += Math.PI / 4) {
                        double x = radius * Math.cos(a);
                        double z = radius * Math.sin(a);
                        center.getWorld().spawnParticle(Particle.DUST, center.clone().add(x, y, z), 1, 
                                new Particle.DustOptions(Color.AQUA, 1.0f));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * ignoreCancelled means an already-cancelled hit does not use up the shield. The hit itself is
     * not cancelled here, so its damage still lands, lessened only by any Resistance in effect.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTemporalShieldHit(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player defender)) return;

        UUID uuid = defender.getUniqueId();
        long endTime = temporalShieldEndTime.getOrDefault(uuid, 0L);

        // Removing the entry first means only the first hit inside the window triggers the
        // counter.
        if (System.currentTimeMillis() < endTime) {
            // Disengage shield instantly
            temporalShieldEndTime.remove(uuid);
            
            Location loc = defender.getLocation();
            
            // Visual shield break
            loc.getWorld().spawnParticle(Particle.BLOCK, loc.clone().add(0, 1, 0), 50, 0.5, 0.8, 0.5, Material.CYAN_STAINED_GLASS.createBlockData());
            loc.getWorld().playSound(loc, Sound.BLOCK_GLASS_BREAK, 1.2f, 1.4f);

            // Counter: blind and stun all living entities within 4 blocks
            for (Entity entity : loc.getWorld().getNearbyEntities(loc, 4, 3, 4)) {
                // The box has half-extents 4, 3, 4 around the defender's feet. Every living entity
                // in it except the defender is blinded and slowed, not only the attacker. Slowness
                // at amplifier 255 for 20 ticks.
                if (entity instanceof LivingEntity attacker && !attacker.equals(defender)) {
                    attacker.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 20, 0)); // 1 second
                    attacker.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 20, 255)); // total locked
                }
            }
        }
    }

    // --- SPELL 3: MISSILE BARRAGE ---
    private void executeMissileBarrage(Player player) {
        // The caster's 4-second slow (80 ticks) covers the 3-second barrage.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 1));
        player.getWorld().playSound(player.getLocation(), Sound.ITEM_CROSSBOW_LOADING_END, 1.0f, 1.5f);

        final Particle.DustOptions missileDust = new Particle.DustOptions(Color.fromRGB(0, 200, 255), 1.0f);

        new BukkitRunnable() {
            int ticks = 0;
            final int maxTicks = 60; // 3 seconds barrage (60 ticks / 20)

            @Override
            public void run() {
                if (!player.isOnline() || player.isDead() || ticks >= maxTicks) {
                    cancel();
                    // Final Orbital Power Explosion!
                    if (player.isOnline() && !player.isDead()) {
                        executeOrbitalStrike(player);
                    }
                    return;
                }

                // Ticks advance by 2 from 0, and a volley fires when ticks % 3 == 0. That happens
                // at 0, 6, …, 54: 10 volleys over 30 runs. The run at 60 ends the barrage with the
                // orbital strike if the caster is still alive and online.
                if (ticks % 3 == 0) {
                    // Missile volley: drawn as 12-block line-of-sight
                    Location eyeLoc = player.getEyeLocation();
                    Vector dir = eyeLoc.getDirection().normalize();
                    
                    // Built fresh for each volley, so a target caught in several sample boxes is
                    // damaged at most once per volley.
                    Set<LivingEntity> hitTargets = new HashSet<>();

                    // Sample points along the line
                    for (double d = 1; d <= 12; d += 0.8) {
                        // Samples run from d = 1 in 0.8 steps up to 11.4: 14 points. There is no
                        // block check, so the line passes through walls. Each point searches a box
                        // of half-extent 1.0, and neighbouring boxes overlap.
                        Location pLoc = eyeLoc.clone().add(dir.clone().multiply(d));
                        
                        // Draw crackling aqua missile line
                        try {
                            pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 3, 0.15, 0.15, 0.15, 0.0, missileDust);
                            pLoc.getWorld().spawnParticle(Particle.END_ROD, pLoc, 1, 0.02, 0.02, 0.02, 0.01);
                        } catch (Exception ignore) {}

                        for (Entity entity : pLoc.getWorld().getNearbyEntities(pLoc, 1.0, 1.0, 1.0)) {
                            if (entity instanceof LivingEntity target && !target.equals(player) && hitTargets.add(target)) {
                                // Hurt instantly
                                target.setNoDamageTicks(0);
                                target.damage(3.0, player); // 1.5 hearts per missile
                                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 30, 1)); // 1.5s stagger slow
                            }
                        }
                    }
                    
                    player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 1.8f);
                }
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    /**
     * The direction is flattened to horizontal, so the strike lands 5.5 blocks ahead at foot
     * height wherever the caster is looking vertically.
     */
    private void executeOrbitalStrike(Player player) {
        Location pLoc = player.getLocation();
        
        // 5.5 blocks ahead horizontally
        Vector dir = pLoc.getDirection().setY(0).normalize();
        Location strikeLoc = pLoc.clone().add(dir.multiply(5.5));

        // Draw tall energy beam for visual dramatic impact
        for (double y = 0; y <= 15.0; y += 0.5) {
            strikeLoc.getWorld().spawnParticle(Particle.END_ROD, strikeLoc.clone().add(0, y, 0), 4, 0.2, 0.1, 0.2, 0.02);
            strikeLoc.getWorld().spawnParticle(Particle.SMOKE, strikeLoc.clone().add(0, y, 0), 1, 0, 0, 0, 0);
        }
        
        strikeLoc.getWorld().playSound(strikeLoc, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1.2f, 0.8f);
        strikeLoc.getWorld().playSound(strikeLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.5f, 0.5f);

        // Target entities within a 4-block area radius
        for (Entity entity : strikeLoc.getWorld().getNearbyEntities(strikeLoc, 4, 3, 4)) {
            // The box has half-extents 4, 3, 4 around the strike point, and each living entity in
            // it except the caster takes 14 damage.
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                target.setNoDamageTicks(0);
                target.damage(14.0, player); // 7 hearts orbital impact
                
                // Knock victims back and up
                Vector kb = target.getLocation().toVector().subtract(strikeLoc.toVector()).normalize().multiply(1.8).setY(0.4);
                // Knockback points from the strike point to the target, scaled to 1.8, and its Y
                // is overwritten to 0.4. Example: a target 2 blocks east at the same height gets
                // (1.8, 0.4, 0).
                target.setVelocity(kb);
            }
        }

        // Also knock the caster back from the strike point
        Vector playerKb = player.getLocation().toVector().subtract(strikeLoc.toVector()).normalize().multiply(1.2).setY(0.35);
        // The caster stands about 5.5 blocks behind the strike point, so this pushes them
        // backwards with strength 1.2 and a 0.35 upward lift.
        player.setVelocity(playerKb);
    }
}
