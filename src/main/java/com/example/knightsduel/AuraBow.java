/*
 * Adds bow abilities for players whose AuraProfile reports the AURABOW type, driven by interact,
 * jump, hand-swap, shoot and projectile-hit events. Sneak plus right-click moves a per-player
 * index in selectedSpellIndex, and the hand-swap key runs the spell at that index; both paths
 * require level 7. Sonic Shot and Aura Barrage schedule BukkitRunnables that draw particles and
 * damage living entities along the player's view line. Windward only stores the UUID in
 * windwardArmed; onBowShoot consumes it to tag the next projectile, and onWindwardHit turns that
 * arrow's hit into a pulling vortex that ends in an explosion. Sneak plus jump gives a backward
 * leap limited by backstepCooldowns.
 */
package com.example.knightsduel;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AuraBow implements Listener {

  private final KnightsDuelPlugin plugin;
  /**
   * Holds the System.currentTimeMillis() value of each player's last successful backstep, which
   * onBowJump tests against a 10000 ms window.
   */
  private final Map<UUID, Long> backstepCooldowns = new HashMap<>();
  /**
   * Filled by armWindwardShot and emptied by onBowShoot; being a set, arming twice before firing
   * still tags only one projectile.
   */
  private final Set<UUID> windwardArmed = new HashSet<>();
  
  /**
   * A missing entry means index 0 (Sonic Shot). The order of spellNames must match the switch
   * cases in executeSelectedSpell.
   */
  private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
  private final String[] spellNames = {"Sonic Shot", "Aura Barrage", "Windward Explosive Shot"};

  public AuraBow(KnightsDuelPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Falls back to aqua when the profile has no color, so the DustOptions built from this always
   * get a non-null color.
   */
  private Color getSafeAuraColor(AuraProfile profile) {
    Color color = profile.getAuraColor();
    return (color != null) ? color : Color.AQUA;
  }

  // --- CYCLE SPELLS ---
  public void cycleSpell(Player player) {
    UUID uuid = player.getUniqueId();
    int index = selectedSpellIndex.getOrDefault(uuid, 0);
    // Wraps around: with three names, index 2 becomes (2 + 1) % 3 = 0. A player with no entry
    // starts from 0, so the first cycle selects index 1, Aura Barrage.
    index = (index + 1) % spellNames.length;
    selectedSpellIndex.put(uuid, index);
    
    String spellName = spellNames[index];
    player.sendMessage(Component.text("🏹 Selected Bow Ability: " + spellName, NamedTextColor.AQUA));
    player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
  }

  /**
   * The level check is done by the caller, onBowAbilityTrigger, not here.
   */
  public void executeSelectedSpell(Player player, AuraProfile profile) {
    UUID uuid = player.getUniqueId();
    int index = selectedSpellIndex.getOrDefault(uuid, 0);
    
    // Only 0 to 2 are ever stored by cycleSpell; any other value would match no case and do
    // nothing.
    switch (index) {
      case 0: triggerSonicShot(player, profile); break;
      case 1: triggerAuraBarrage(player, profile); break;
      case 2: armWindwardShot(player); break;
    }
  }

  // --- 1. CYCLE BOW ABILITY (SNEAK + RIGHT-CLICK) ---
  @EventHandler
  public void onBowInteract(PlayerInteractEvent event) {
    Player player = event.getPlayer();
    ItemStack mainHand = player.getInventory().getItemInMainHand();
    // The cheap item check runs before an AuraProfile is built, and the same order is repeated in
    // each handler.
    if (mainHand.getType() != Material.BOW) return;
    
    AuraProfile profile = new AuraProfile(player);
    if (profile.getAuraType() != AuraProfile.AuraType.AURABOW) return;
    
    if (!player.isSneaking()) return;
    
    Action action = event.getAction();
    if (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK) {
      // Cancelled before the hand check so the click is not also handled as a normal use.
      // PlayerInteractEvent can fire once per hand, and only the main-hand event cycles, so one
      // click cycles once.
      event.setCancelled(true);
      if (event.getHand() != EquipmentSlot.HAND) return;
      if (profile.getLevel() >= 7) {
        cycleSpell(player);
      } else {
        player.sendMessage(Component.text("❌ You need Aura Level 7 to unlock bow abilities!", NamedTextColor.RED));
      }
    }
  }

  // --- 2. DIVINE BACKSTEP (SNEAK + JUMP) ---
  @EventHandler
  public void onBowJump(PlayerJumpEvent event) {
    Player player = event.getPlayer();
    ItemStack mainHand = player.getInventory().getItemInMainHand();
    if (mainHand.getType() != Material.BOW) return;
    
    AuraProfile profile = new AuraProfile(player);
    if (profile.getAuraType() != AuraProfile.AuraType.AURABOW) return;
    
    if (!player.isSneaking()) return;

    long currentTime = System.currentTimeMillis();
    if (backstepCooldowns.containsKey(player.getUniqueId())) {
      // Example: last backstep at 1000 and now 8000 gives 11000 - 8000 = 3000, which is positive,
      // so the jump is ignored. At 12000 it gives -1000, and the leap goes ahead.
      long timeLeft = (backstepCooldowns.get(player.getUniqueId()) + 10000) - currentTime;
      if (timeLeft > 0) return; // 10s cooldown
    }
    // The timestamp is written only on a successful leap, so blocked attempts do not extend the
    // cooldown.
    backstepCooldowns.put(player.getUniqueId(), currentTime);

    // Looking straight up or down leaves a zero horizontal vector, and the guard skips normalizing
    // it; the leap is then straight up.
    Vector dir = player.getLocation().getDirection().setY(0);
    if (dir.lengthSquared() > 0) dir.normalize();
    
    // multiply and setY change the vector in place, so dir, backwardPush and leap are one object:
    // 1.8 horizontally away from the facing and 1.2 upward.
    Vector backwardPush = dir.multiply(-1.8);
    Vector leap = backwardPush.setY(1.2);
    
    player.setVelocity(leap);
    // 60 ticks is 3 seconds of Slow Falling at amplifier 0.
    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 0));
    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_FLAP, 1f, 1.5f);
    
    // Particle calls throughout the class are wrapped so that an exception from spawnParticle is
    // discarded rather than escaping the handler or task.
    try {
      player.getWorld().spawnParticle(Particle.CLOUD, player.getLocation(), 20, 0.5, 0.1, 0.5, 0.2);
    } catch (Exception ignored) {}
  }

  // --- 3. TRIGGER BOW ABILITY (PRESS F) ---
  @EventHandler
  public void onBowAbilityTrigger(PlayerSwapHandItemsEvent event) {
    Player player = event.getPlayer();
    ItemStack mainHand = player.getInventory().getItemInMainHand();
    if (mainHand.getType() != Material.BOW) return;
    
    AuraProfile profile = new AuraProfile(player);
    if (profile.getAuraType() != AuraProfile.AuraType.AURABOW) return;

    // Cancelled before the level check, so the key never swaps hands while an AURABOW player holds
    // a bow, even below level 7.
    event.setCancelled(true);

    if (profile.getLevel() >= 7) {
      executeSelectedSpell(player, profile);
    } else {
      player.sendMessage(Component.text("❌ You need Aura Level 7 to use bow abilities!", NamedTextColor.RED));
    }
  }

  // --- ABILITY 1: SONIC SHOT (30% Gauge, 2s charge) ---
  private void triggerSonicShot(Player player, AuraProfile profile) {
    float currentGauge = profile.getGauge();
    // The gauge is compared as a fraction with a 0.30 cost. For example, 0.45 leaves 0.15, while
    // 0.29 is refused.
    if (currentGauge < 0.30f) {
      player.sendMessage(Component.text("⚡ Not enough Aura Gauge! Requires 30%.", NamedTextColor.RED));
      player.getWorld().playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
      return;
    }
    
    // The cost is paid at once, before the 40-tick charge, so it stays spent if the beam task
    // later returns early because the player died or went offline.
    profile.setGauge(currentGauge - 0.30f);
    // Slowness amplifier 2 for 40 ticks lasts exactly as long as the charge.
    player.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 2));
    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_BEACON_ACTIVATE, 1f, 2f);
    
    // The charge animation and the delayed beam are started together but not linked; the beam
    // decides for itself whether to fire.
    new BukkitRunnable() {
      int ticks = 0;
      @Override
      public void run() {
        if (!player.isOnline() || player.isDead() || ticks >= 40) {
          cancel();
          return;
        }
        Location center = player.getLocation().add(0, 1, 0);
        
        // Funnel energy spirals shrinking over the 2-second charge
        double radius = 2.5 * (1.0 - (ticks / 40.0));
        for (int i = 0; i < 4; i++) {
          double angle = (ticks * 0.35) + (i * (Math.PI / 2));
          double x = Math.cos(angle) * radius;
          double z = Math.sin(angle) * radius;
          double y = Math.sin(ticks * 0.2 + i) * 0.4 * (radius / 2.5);
          
          Location particleLoc = center.clone().add(x, y, z);
          try {
            player.getWorld().spawnParticle(Particle.ENCHANT, particleLoc, 1, 0, 0, 0, 0);
            player.getWorld().spawnParticle(Particle.END_ROD, particleLoc, 1, 0, 0, 0, 0);
            player.getWorld().spawnParticle(Particle.HAPPY_VILLAGER, particleLoc, 1, 0, 0, 0, 0);
          } catch (Exception ignored) {}
        }
        
        // Fires at ticks 0, 8, 16, 24 and 32, so five chimes at pitch 1.0, 1.2, 1.4, 1.6 and 1.8.
        if (ticks % 8 == 0) {
          float pitch = 1.0f + (ticks / 40.0f);
          player.getWorld().playSound(center, Sound.BLOCK_AMETHYST_BLOCK_CHIME, 0.7f, pitch);
        }
        ticks++;
      }
    }.runTaskTimer(plugin, 0L, 1L);

    new BukkitRunnable() {
      @Override
      public void run() {
        if (!player.isOnline() || player.isDead()) return;
        
        // Aim is read when the beam fires, not when the charge began, so the player can turn
        // during the charge.
        Location start = player.getEyeLocation();
        Vector direction = start.getDirection().normalize();
        
        player.getWorld().playSound(start, Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.5f, 0.6f);
        player.getWorld().playSound(start, Sound.ENTITY_GENERIC_EXPLODE, 1.2f, 1.4f);
        player.getWorld().playSound(start, Sound.ITEM_TRIDENT_THUNDER, 1.5f, 1.8f);
        
        try {
          player.getWorld().spawnParticle(Particle.FLASH, start, 2, 0.1, 0.1, 0.1, 0);
          player.getWorld().spawnParticle(Particle.FIREWORK, start, 30, 0.3, 0.3, 0.3, 0.15);
        } catch (Exception ignored) {}
        
        Particle.DustOptions beamDust = new Particle.DustOptions(getSafeAuraColor(profile), 1.8f);
        // Sample boxes 1.2 wide on each side, set 0.4 apart, overlap; this set makes each entity
        // take the 22 damage once per beam.
        Set<LivingEntity> hitTargets = new HashSet<>();
        
        Vector up = new Vector(0, 1, 0);
        Vector right = direction.clone().crossProduct(up);
        // The cross product is zero when the beam is vertical, so a fixed x axis stands in to keep
        // the ring defined.
        if (right.lengthSquared() == 0) right = new Vector(1, 0, 0);
        else right.normalize();
        // This vector is perpendicular to both the beam and right, so the ring below lies in the
        // plane across the beam.
        Vector orthUp = right.clone().crossProduct(direction).normalize();

        // Steps 0.4 from 0.5, giving about 69 sample points out to roughly 28 blocks.
        for (double d = 0.5; d <= 28.0; d += 0.4) {
          Location point = start.clone().add(direction.clone().multiply(d));
          
          try {
            player.getWorld().spawnParticle(Particle.DUST, point, 4, 0.05, 0.05, 0.05, 0, beamDust);
            player.getWorld().spawnParticle(Particle.END_ROD, point, 2, 0.02, 0.02, 0.02, 0.01);
            player.getWorld().spawnParticle(Particle.FIREWORK, point, 2, 0.05, 0.05, 0.05, 0.02);
            
            // Six points 60 degrees apart at radius 0.35, built from the right and orthUp axes.
            for (int i = 0; i < 6; i++) {
              double angle = i * (Math.PI / 3.0);
              double offsetX = (Math.cos(angle) * right.getX() + Math.sin(angle) * orthUp.getX()) * 0.35;
              double offsetY = (Math.cos(angle) * right.getY() + Math.sin(angle) * orthUp.getY()) * 0.35;
              double offsetZ = (Math.cos(angle) * right.getZ() + Math.sin(angle) * orthUp.getZ()) * 0.35;
              Location ringPoint = point.clone().add(offsetX, offsetY, offsetZ);
              player.getWorld().spawnParticle(Particle.DUST, ringPoint, 1, 0, 0, 0, 0, beamDust);
              player.getWorld().spawnParticle(Particle.END_ROD, ringPoint, 1, 0, 0, 0, 0.005);
            }
          } catch (Exception ignored) {}
          
          for (Entity entity : point.getWorld().getNearbyEntities(point, 1.2, 1.2, 1.2)) {
            if (entity instanceof LivingEntity target) {
              if (target == player || hitTargets.contains(target)) continue;
              target.damage(22.0, player);
              // Pushes the target 0.8 along the beam, with the vertical part replaced by 0.2.
              target.setVelocity(direction.clone().multiply(0.8).setY(0.2));
              hitTargets.add(target);
            }
          }
        }
      }
    }.runTaskLater(plugin, 40L);
  }

  // --- ABILITY 2: AURA BARRAGE ---
  private void triggerAuraBarrage(Player player, AuraProfile profile) {
    player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1f, 1.5f);
    
    Color auraColor = getSafeAuraColor(profile);
    Particle.DustOptions dust = new Particle.DustOptions(auraColor, 1.0f);

    // A 20-tick wind-up, then a 200-tick channel. The outer task checks the player once before
    // starting the inner one.
    new BukkitRunnable() {
      @Override
      public void run() {
        if (!player.isOnline() || player.isDead()) return;
        
        new BukkitRunnable() {
          int ticks = 0;
          @Override
          public void run() {
            if (!player.isOnline() || player.isDead() || ticks >= 200) {
              // The finisher fires only when all 200 ticks complete; dying or leaving mid-channel
              // cancels without it.
              if (ticks >= 200) fireJavelinFinisher(player, profile);
              cancel();
              return;
            }

            // Runs every other tick, so 100 volleys. Aim is re-read each volley, so the barrage
            // follows the player's view.
            if (ticks % 2 == 0) {
              Location eyeLoc = player.getEyeLocation();
              Vector dir = eyeLoc.getDirection().normalize();
              for (int i = 1; i <= 6; i++) {
                Location pLoc = eyeLoc.clone().add(dir.clone().multiply(i));
                try {
                  player.getWorld().spawnParticle(Particle.DUST, pLoc, 5, 0.2, 0.2, 0.2, 0, dust);
                } catch (Exception ignored) {}
                
                // No hit set is kept here, so an entity inside the overlapping boxes of adjacent
                // points has damage called at each of them.
                for (Entity target : pLoc.getWorld().getNearbyEntities(pLoc, 1.0, 1.0, 1.0)) {
                  if (target instanceof LivingEntity le && le != player) {
                    le.damage(2.0, player);
                  }
                }
              }
              player.getWorld().playSound(eyeLoc, Sound.ENTITY_ARROW_SHOOT, 0.5f, 2.0f);
            }
            ticks++;
          }
        }.runTaskTimer(plugin, 0L, 1L);
      }
    }.runTaskLater(plugin, 20L); 
  }

  /**
   * Samples 10 points one block apart, with boxes 2.0 wide on each side.
   */
  private void fireJavelinFinisher(Player player, AuraProfile profile) {
    Location start = player.getEyeLocation();
    Vector dir = start.getDirection().normalize();
    player.getWorld().playSound(start, Sound.ENTITY_LIGHTNING_BOLT_THUNDER, 1f, 1.5f);
    
    Color auraColor = getSafeAuraColor(profile);
    Particle.DustOptions bigDust = new Particle.DustOptions(auraColor, 2.0f);

    for (int i = 1; i <= 10; i++) {
      Location loc = start.clone().add(dir.clone().multiply(i));
      try {
        player.getWorld().spawnParticle(Particle.DUST, loc, 15, 0.5, 0.5, 0.5, 0, bigDust);
        player.getWorld().spawnParticle(Particle.END_ROD, loc, 5, 0.2, 0.2, 0.2, 0.1);
      } catch (Exception ignored) {}
      
      for (Entity entity : loc.getWorld().getNearbyEntities(loc, 2.0, 2.0, 2.0)) {
        if (entity instanceof LivingEntity target && target != player) {
          target.damage(20.0, player);
          // The clone keeps dir intact for later points. The y is set to 0.4 before scaling, so
          // the vertical push is 1.4 and the horizontal is 3.5 times the aim components; for an
          // entity near several points, the last point's velocity is the one that remains.
          Vector knockback = dir.clone().setY(0.4).multiply(3.5);
          target.setVelocity(knockback);
        }
      }
    }
  }

  // --- ABILITY 3: WINDWARD SHOT ---
  private void armWindwardShot(Player player) {
    windwardArmed.add(player.getUniqueId());
    player.sendMessage(Component.text("🌪️ Windward Explosive Shot Armed! Fire your bow!", NamedTextColor.GREEN));
    player.getWorld().playSound(player.getLocation(), Sound.ENTITY_BREEZE_WIND_BURST, 1f, 1f);
  }

  @EventHandler
  public void onBowShoot(EntityShootBowEvent event) {
    if (!(event.getEntity() instanceof Player player)) return;
    
    ItemStack mainHand = player.getInventory().getItemInMainHand();
    if (mainHand.getType() != Material.BOW) return;
    
    AuraProfile profile = new AuraProfile(player);
    if (profile.getAuraType() != AuraProfile.AuraType.AURABOW) return;

    // The colored trail is added to any level-7 shot, separately from the Windward tagging below.
    if (profile.getLevel() >= 7) {
      Entity proj = event.getProjectile(); 
      
      Color auraColor = getSafeAuraColor(profile);
      Particle.DustOptions trailDust = new Particle.DustOptions(auraColor, 0.8f);
      
      new BukkitRunnable() {
        @Override
        public void run() {
          // Ends the trail once the projectile is dead or resting on the ground.
          if (proj.isDead() || proj.isOnGround()) {
            cancel();
            return;
          }
          try {
            proj.getWorld().spawnParticle(Particle.DUST, proj.getLocation(), 8, 0.05, 0.05, 0.05, 0, trailDust);
          } catch (Exception ignored) {}
        }
      }.runTaskTimer(plugin, 0L, 1L);
    }

    // The tag goes on whatever projectile the bow fires, but onWindwardHit acts only on Arrow
    // entities.
    if (windwardArmed.contains(player.getUniqueId())) {
      windwardArmed.remove(player.getUniqueId());
      event.getProjectile().setMetadata("WindwardArrow", new FixedMetadataValue(plugin, true));
    }
  }

  @EventHandler
  public void onWindwardHit(ProjectileHitEvent event) {
    if (!(event.getEntity() instanceof Arrow arrow)) return;
    if (!arrow.hasMetadata("WindwardArrow")) return;
    // The tag is spent on the first hit, so an arrow that is deflected and hits again starts no
    // second vortex.
    arrow.removeMetadata("WindwardArrow", plugin);
    
    ProjectileSource source = arrow.getShooter();
    // This test comes after the tag is removed, so an arrow from a non-player shooter still loses
    // its tag.
    if (!(source instanceof Player shooter)) return;
    
    // The vortex only triggers for shooters whose aura type is AURABOW
    AuraProfile profile = new AuraProfile(shooter);
    if (profile.getAuraType() != AuraProfile.AuraType.AURABOW) return;
    
    // Fixed at hit time, so the vortex stays put if the hit entity moves. A block hit uses the
    // block's corner location.
    final Location hitLoc;
    if (event.getHitEntity() != null) {
      hitLoc = event.getHitEntity().getLocation();
    } else if (event.getHitBlock() != null) {
      hitLoc = event.getHitBlock().getLocation();
    } else {
      hitLoc = arrow.getLocation();
    }
    
    Color auraColor = getSafeAuraColor(profile);
    Particle.DustOptions vortexDust = new Particle.DustOptions(auraColor, 1.5f);
    
    new BukkitRunnable() {
      int ticks = 0;
      @Override
      public void run() {
        // After 100 ticks (5 seconds), it creates a power-4 explosion attributed to the shooter,
        // without fire or block breaking, then removes the arrow.
        if (ticks >= 100) { 
          hitLoc.getWorld().createExplosion(hitLoc, 4.0f, false, false, shooter);
          arrow.remove();
          cancel();
          return;
        }
        
        // Runs every 5 ticks, 20 times in all. The pull points toward hitLoc with speed 0.4. A
        // target exactly at the centre gets a zero vector and is stopped. Weakness for 40 ticks is
        // renewed each pulse, so it lasts while the target stays within 6 blocks.
        if (ticks % 5 == 0) {
          hitLoc.getWorld().playSound(hitLoc, Sound.ENTITY_BREEZE_IDLE_GROUND, 1f, 0.5f);
          for (Entity entity : hitLoc.getWorld().getNearbyEntities(hitLoc, 6.0, 6.0, 6.0)) {
            if (entity instanceof LivingEntity target && target != shooter) {
              Vector pull = hitLoc.toVector().subtract(target.getLocation().toVector());
              if (pull.lengthSquared() > 0) pull.normalize().multiply(0.4);
              target.setVelocity(pull);
              target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 40, 1));
            }
          }
        }
        
        try {
          hitLoc.getWorld().spawnParticle(Particle.DUST, hitLoc.clone().add(0, 1, 0), 10, 2.0, 0.5, 2.0, 0, vortexDust);
        } catch (Exception ignored) {}
        ticks++;
      }
    }.runTaskTimer(plugin, 0L, 1L);
  }
}
