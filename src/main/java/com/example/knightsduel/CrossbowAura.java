/*
 * Adds three crossbow abilities for players whose AuraProfile type is MARKSMAN and whose main-hand
 * item's material name contains "CROSSBOW". Sneak plus right-click cycles the chosen ability, the
 * swap-hands key casts it, and both need aura level 7. Each cast checks its own cooldown against
 * one shared timestamp per player in crossbowCooldowns, then spends a share of the aura gauge,
 * then records the timestamp. Gunpowder Marker works in two steps: onMarkerHit stores the entity
 * its tagged arrow hits in markedTargets, and a later sneak in onPlayerSneak spends that mark on
 * homing missiles. Timed effects run as repeating scheduler tasks that cancel themselves.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class CrossbowAura implements Listener {

    private final KnightsDuelPlugin plugin;
    
    /**
     * Index into spellNames for each player. A player with no entry counts as 0, so casting before
     * ever cycling uses Explosive Artillery.
     */
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * One last-cast time per player, shared by every ability, and each ability compares it with
     * its own threshold. For example, after a Burst Barrage cast (8000 ms cooldown), a Gunpowder
     * Marker (2000 ms) is allowed again 2 s later.
     */
    private final Map<UUID, Long> crossbowCooldowns = new HashMap<>();
    /**
     * Maps a shooter's UUID to the UUID of the entity that shooter's marker bolt last hit. A new
     * hit replaces the old mark, and the entry is removed only when onPlayerSneak launches
     * missiles.
     */
    private final Map<UUID, UUID> markedTargets = new HashMap<>();

    /**
     * The position in this array is the index that executeSelectedSpell switches on, so the order
     * must match its cases.
     */
    private final String[] spellNames = {
        "Explosive Artillery", // Slot 0
        "Gunpowder Marker", // Slot 1
        "Burst Barrage"     // Slot 2
    };

    public CrossbowAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }
    /**
     * Falls back to aqua when the profile has no aura color, so the dust particles built from it
     * always get a color.
     */
    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        return color != null ? color : Color.AQUA;
    }
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);
        // Steps forward and wraps: from index 2, (2 + 1) % 3 gives 0. A player with no entry
        // starts from 0 and moves to 1.
        index = (index + 1) % spellNames.length;
        selectedSpellIndex.put(uuid, index);

        String spellName = spellNames[index];
        // Shows the ability name as the subtitle under an empty title.
        player.showTitle(Title.title(
                Component.empty(),
                Component.text("🎯 Selected Marksman Ability: " + spellName, NamedTextColor.GOLD)
        ));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.4f);
    }

    public void executeSelectedSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        switch (index) {
            case 0 -> triggerExplosiveArtillery(player, profile);
            case 1 -> triggerGunpowderMarker(player, profile);
            case 2 -> triggerBurstBarrage(player, profile);
        }
    }

    @EventHandler
    public void onWeaponInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        
        // Only the material name is matched, so any material whose name contains CROSSBOW
        // qualifies.
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        // A fresh AuraProfile is built from the player on each event; this class caches nothing
        // about it.
        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.MARKSMAN) return;

        if (player.isSneaking()) {
            Action action = event.getAction();
            if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
                // The event is cancelled before the hand check, so a sneaking right-click does
                // nothing else for either hand. Only the main-hand event cycles, so one click
                // cannot cycle twice if the event arrives for both hands.
                event.setCancelled(true);
                if (event.getHand() != EquipmentSlot.HAND) return;
                if (profile.getLevel() >= 7) {
                    cycleSpell(player);
                } else {
                    player.sendMessage(Component.text("❌ You need Aura Level 7 to unlock weapon abilities!", NamedTextColor.RED));
                }
            }
        }
    }

    @EventHandler
    public void onAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();

        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.MARKSMAN) return;

        // The swap is cancelled before the level check, so a MARKSMAN player holding a crossbow
        // never swaps hands with this key, even below level 7.
        event.setCancelled(true);

        if (profile.getLevel() >= 7) {
            executeSelectedSpell(player, profile);
        } else {
            player.sendMessage(Component.text("❌ You need Aura Level 7 to use weapon abilities!", NamedTextColor.RED));
        }
    }

    @EventHandler
    public void onPlayerSneak(PlayerToggleSneakEvent event) {
        // Only the press into sneaking counts; releasing sneak is ignored.
        if (!event.isSneaking()) return;

        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.MARKSMAN) return;

        if (profile.getLevel() >= 7) {
            UUID playerId = player.getUniqueId();
            // Without a stored mark the sneak does nothing here, so ordinary sneaking produces no
            // messages.
            if (markedTargets.containsKey(playerId)) {
                long now = System.currentTimeMillis();
                long lastUse = crossbowCooldowns.getOrDefault(playerId, 0L);
                // A 2500 ms threshold against the shared timestamp, which is normally set by the
                // marker cast itself. The mark can therefore be spent no sooner than 2.5 s after
                // the last cast of any ability.
                if (now - lastUse < 2500) {
                    player.sendMessage(Component.text("⏳ Gunpowder Missiles on cooldown!", NamedTextColor.RED));
                    return;
                }

                if (!profile.consumeGauge(0.30f)) {
                    player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 30%.", NamedTextColor.RED));
                    return;
                }

                crossbowCooldowns.put(playerId, now);
                // The mark is removed only after the cooldown and gauge checks pass, so a refused
                // sneak keeps the target for a later try.
                UUID targetId = markedTargets.remove(playerId);

                // getEntity returns null when no entity with that UUID is found;
                // executeGunpowderMissiles handles that case.
                Entity target = plugin.getServer().getEntity(targetId);
                executeGunpowderMissiles(player, profile, target);
            }
        }
    }

    // --- SPELL 1: EXPLOSIVE ARTILLERY ---
    private void triggerExplosiveArtillery(Player player, AuraProfile profile) {
        // The cooldown is checked before the gauge is spent, and the timestamp is written only
        // after the gauge succeeds, so a refusal at either step costs nothing. The other abilities
        // use the same order.
        long now = System.currentTimeMillis();
        long lastUse = crossbowCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastUse < 4000) {
            player.sendMessage(Component.text("⏳ Explosive Artillery on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.40f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 40%.", NamedTextColor.RED));
            return;
        }

        crossbowCooldowns.put(player.getUniqueId(), now);

        // Charging Effects (Aiming mechanic)
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_GROWL, 0.8f, 1.5f);
        player.sendMessage(Component.text("💥 Explosive Artillery charging! Aiming beam active...", NamedTextColor.GOLD));

        // Recoil backwards
        Vector backward = player.getLocation().getDirection().normalize().multiply(-1.5);
        // The facing direction is reversed at 1.5 blocks per tick, and its vertical part is
        // replaced with a fixed 0.35 lift. Looking down therefore still pushes the player back and
        // up, not into the ground.
        backward.setY(0.35);
        player.setVelocity(backward);

        Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.5f);

        // Aiming phase, run every tick from now. Runs with ticks 0 to 59 draw the beam, and the
        // run where ticks reaches 60 (about 3 s at 20 ticks per second) fires the bolt if the
        // player is still online and alive. Leaving or dying ends the task without firing, and the
        // gauge stays spent.
        new BukkitRunnable() {
            int ticks = 0;

            @Override
            public void run() {
                if (!player.isOnline() || player.isDead() || ticks >= 60) {
                    if (player.isOnline() && !player.isDead()) {
                        fireSlowExplosiveBolt(player, profile);
                    }
                    cancel();
                    return;
                }

                // Player can move: track current looking direction each tick
                Location start = player.getEyeLocation();
                Vector dir = start.getDirection().normalize();

                // Eight dust points from 0.5 to 4.0 blocks in steps of 0.5, plus a crit at the
                // 4-block tip, all following where the player looks this tick.
                for (double d = 0.5; d <= 4.0; d += 0.5) {
                    Location point = start.clone().add(dir.clone().multiply(d));
                    player.getWorld().spawnParticle(Particle.DUST, point, 1, 0, 0, 0, 0, dust);
                }
                player.getWorld().spawnParticle(Particle.CRIT, start.clone().add(dir.clone().multiply(4.0)), 1, 0, 0, 0, 0);

                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- SLOW EXPLOSIVE BOLT ---
    private void fireSlowExplosiveBolt(Player player, AuraProfile profile) {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.5f, 0.7f);
        player.sendMessage(Component.text("🔥 Explosive Artillery fired!", NamedTextColor.RED));

        // Eye position and direction are read once, at firing; after that the bolt flies straight,
        // with no gravity and no steering.
        final Location start = player.getEyeLocation();
        
        // Slow projectile speed per tick
        final Vector slowVelocity = start.getDirection().normalize().multiply(0.55);

        new BukkitRunnable() {
            Location currentLoc = start.clone();
            int maxSteps = 90;
            int steps = 0;

            @Override
            public void run() {
                steps++;
                currentLoc.add(slowVelocity);

                // steps is increased before this check, so with no solid block in the way the bolt
                // explodes on step 91, about 91 × 0.55 ≈ 50 blocks from the start.
                if (steps > maxSteps || currentLoc.getBlock().getType().isSolid()) {
                    // A power 2.5 explosion that sets no fire but can break blocks, credited to
                    // the player.
                    currentLoc.getWorld().createExplosion(currentLoc, 2.5f, false, true, player);
                    cancel();
                    return;
                }

                Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 2.0f);
                currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 12, 0.3, 0.3, 0.3, 0, dust);
                currentLoc.getWorld().spawnParticle(Particle.EXPLOSION, currentLoc, 1);
                currentLoc.getWorld().playSound(currentLoc, Sound.BLOCK_NOTE_BLOCK_BASEDRUM, 0.4f, 0.8f);

                // On every tick, each living entity except the caster inside the 2-block box
                // around the bolt takes 10 damage. It is also pushed away from the bolt with a
                // fixed 0.4 lift, so an entity the bolt passes near can be hit on several ticks.
                for (Entity e : currentLoc.getWorld().getNearbyEntities(currentLoc, 2.0, 2.0, 2.0)) {
                    if (e instanceof LivingEntity target && target != player) {
                        target.damage(10.0, player);
                        Vector knockback = target.getLocation().toVector().subtract(currentLoc.toVector()).normalize().multiply(0.9);
                        knockback.setY(0.4);
                        target.setVelocity(knockback);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // --- GUNPOWDER MARKER ---
    private void triggerGunpowderMarker(Player player, AuraProfile profile) {
        long now = System.currentTimeMillis();
        long lastUse = crossbowCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastUse < 2000) {
            player.sendMessage(Component.text("⏳ Gunpowder Marker on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 30%.", NamedTextColor.RED));
            return;
        }

        crossbowCooldowns.put(player.getUniqueId(), now);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_SNOWBALL_THROW, 1.0f, 1.0f);
        player.sendMessage(Component.text("🎯 Marker bolt fired! Shift (Sneak) to release Gunpowder Missiles!", NamedTextColor.YELLOW));

        Location start = player.getEyeLocation();
        // Speed is 3 blocks per tick along the look direction; with gravity off, the bolt flies in
        // a straight line.
        Vector dir = start.getDirection().normalize().multiply(3.0);

        Arrow markerBolt = player.getWorld().spawn(start, Arrow.class);
        markerBolt.setShooter(player);
        markerBolt.setVelocity(dir);
        markerBolt.setGravity(false);
        // The shooter's UUID string is stored on the arrow so onMarkerHit can find whose mark it
        // is from the arrow alone.
        markerBolt.setMetadata("MarkerBolt", new FixedMetadataValue(plugin, player.getUniqueId().toString()));
    }

    @EventHandler
    public void onMarkerHit(ProjectileHitEvent event) {
        if (event.getEntity() instanceof Arrow arrow) {
            // Only marker bolts that hit a living entity are handled here. A bolt that strikes a
            // block keeps its metadata and is not removed by this handler.
            if (arrow.hasMetadata("MarkerBolt") && event.getHitEntity() instanceof LivingEntity target) {
                List<MetadataValue> metadata = arrow.getMetadata("MarkerBolt");
                if (!metadata.isEmpty()) {
                    // The first metadata value is the one set in triggerGunpowderMarker, and its
                    // string is the shooter's UUID.
                    String uuidStr = metadata.get(0).asString();
                    UUID playerId = UUID.fromString(uuidStr);
                    
                    markedTargets.put(playerId, target.getUniqueId());
                    target.getWorld().playSound(target.getLocation(), Sound.BLOCK_NOTE_BLOCK_PLING, 1.0f, 2.0f);
                    target.getWorld().spawnParticle(Particle.CRIT, target.getLocation().add(0, 1, 0), 15, 0.3, 0.5, 0.3, 0.1);
                    
                    // The shooter may be offline by now, so the message is sent only when
                    // getPlayer finds them; the mark is stored either way.
                    Player shooter = plugin.getServer().getPlayer(playerId);
                    if (shooter != null) {
                        shooter.sendMessage(Component.text("✨ Target locked! Press Shift (Sneak) to fire 5 Gunpowder Missiles.", NamedTextColor.GREEN));
                    }
                }
                arrow.remove();
            }
        }
    }

    private void executeGunpowderMissiles(Player player, AuraProfile profile, Entity target) {
        // The gauge and cooldown were already spent in onPlayerSneak, so a missing or dead target
        // only gets a message.
        if (target == null || target.isDead()) {
            player.sendMessage(Component.text("❌ No valid target marked or target is dead!", NamedTextColor.RED));
            return;
        }

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BLAZE_SHOOT, 1.5f, 1.0f);
        player.sendMessage(Component.text("💥 Gunpowder Reaction triggered!", NamedTextColor.RED));

        // Launcher task, run every 4 ticks. Each run starts one missile from the player's current
        // eye position, and the task stops once five are out or the target dies.
        new BukkitRunnable() {
            int fired = 0;
            @Override
            public void run() {
                if (fired < 5 && !target.isDead()) {
                    Location start = player.getEyeLocation();
                    Arrow missile = start.getWorld().spawn(start, Arrow.class);
                    missile.setShooter(player);
                    missile.setGravity(false);

                    // Each missile gets its own per-tick homing task, which ends when the missile
                    // entity is gone or when it detonates.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (missile.isDead()) {
                                this.cancel();
                                return;
                            }

                            // Detonates within √2 ≈ 1.41 blocks of the target's feet (squared
                            // distance below 2.0), or at once if the target has died. The result
                            // is a power 2 explosion with no fire or block damage, plus 8 direct
                            // damage to a living target.
                            if (target.isDead() || missile.getLocation().distanceSquared(target.getLocation()) < 2.0) {
                                missile.getWorld().createExplosion(missile.getLocation(), 2.0f, false, false, player);
                                if (target instanceof LivingEntity le) {
                                    le.damage(8.0, player);
                                }
                                missile.remove();
                                this.cancel();
                                return;
                            }

                            // Velocity is reset every tick to 0.7 blocks per tick toward a point 1
                            // block above the target's feet, so the missile follows a moving
                            // target.
                            Vector toTarget = target.getLocation().add(0, 1, 0).toVector().subtract(missile.getLocation().toVector()).normalize().multiply(0.7);
                            missile.setVelocity(toTarget);
                            missile.getWorld().spawnParticle(Particle.SMOKE, missile.getLocation(), 3, 0.1, 0.1, 0.1, 0.0);
                        }
                    }.runTaskTimer(plugin, 0L, 1L);
                    fired++;
                } else {
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 4L);
    }

    // --- BURST BARRAGE ---
    private void triggerBurstBarrage(Player player, AuraProfile profile) {
        long now = System.currentTimeMillis();
        long lastUse = crossbowCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastUse < 8000) {
            player.sendMessage(Component.text("⏳ Burst Barrage on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.50f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 50%.", NamedTextColor.RED));
            return;
        }

        crossbowCooldowns.put(player.getUniqueId(), now);

        player.sendMessage(Component.text("🦇 Entered Burst Barrage Frenzy Mode!", NamedTextColor.DARK_PURPLE));
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.8f, 1.2f);
        // Blindness and invisibility last 200 ticks, matching the frenzy task's length, with
        // particles hidden and the icon shown.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 200, 0, false, false, true));
        player.addPotionEffect(new PotionEffect(PotionEffectType.INVISIBILITY, 200, 0, false, false, true));

        Particle.DustOptions frenzyDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.8f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The frenzy lasts 200 runs of this per-tick task. When it ends, Slowness II for
                // 100 ticks is applied whenever the player is online, including when death ended
                // it.
                if (!player.isOnline() || player.isDead() || ticks >= 200) {
                    if (player.isOnline()) {
                        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 1));
                        player.sendMessage(Component.text("⚠️ Frenzy ended. Exhaustion sets in (Slowness II).", NamedTextColor.GRAY));
                    }
                    cancel();
                    return;
                }

                // Particle errors are ignored so a failed spawn does not stop the frenzy task.
                try {
                    player.getWorld().spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, player.getLocation().add(0, 1, 0), 10, 0.4, 0.8, 0.4, 0.02);
                } catch (Exception ignored) {}

                for (Entity e : player.getNearbyEntities(6.0, 6.0, 6.0)) {
                    if (e instanceof LivingEntity target && target != player) {
                        // Each tick re-applies 40 ticks of glowing to every living entity in the
                        // 6-block box, so the glow fades about 2 s after an entity leaves range.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 40, 0, false, false, false));
                        
                        // Damage lands on ticks 0, 20, …, 180, so an entity that stays in range
                        // the whole time takes ten hits of 10.
                        if (ticks % 20 == 0) {
                            target.damage(10.0, player);
                            target.getWorld().spawnParticle(Particle.DUST, target.getLocation().add(0, 1, 0), 20, 0.4, 0.6, 0.4, frenzyDust);
                            target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ARROW_HIT_PLAYER, 1.0f, 0.8f);
                        }
                    }
                }
                ticks++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
