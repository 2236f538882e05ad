/*
 * Lets players holding a trident-type item pick one of three Tidal spells with sneak plus
 * right-click and cast the selected one with the swap-hands key. Both actions require level 7 or
 * higher and the Tidal aura. Per-player state sits in three UUID-keyed maps: the selected spell
 * index, the last-use time of each move, and open combo windows. A cast checks the gauge, then
 * checks and stamps the cooldown, then consumes the gauge before the spell runs. Tidal Riptide has
 * two stages: a launch opens a 6-second window in which the next Riptide cast becomes a slam. The
 * slam, Surge and Javelin run as repeating scheduler tasks that move effects and deal damage over
 * ticks.
 */
package com.example.knightsduel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class TridentAura implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Maps each player to a map from move name to the millisecond time its last use was allowed.
     * No entry is removed here, so timestamps last as long as this listener.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    /**
     * Holds an index into spells, and a missing entry means 0. A new player's first cycle
     * therefore selects index 1 ("Scylla's Surge"), and casting without cycling uses "Tidal
     * Riptide".
     */
    private final Map<UUID, Integer> selectedSpells = new HashMap<>();
    /**
     * Holds an entry only from a Riptide launch until the slam, removeCombo, or an
     * isWaitingForSlam check that finds it older than 6000 ms.
     */
    private final Map<UUID, ComboState> activeCombos = new HashMap<>();

    /**
     * Indexes in selectedSpells point into this array, and onSwapHand matches these exact strings
     * in its switch, so order and spelling must stay in step with both.
     */
    private final String[] spells = {"Tidal Riptide", "Scylla's Surge", "Abyssal Javelin"};

    public TridentAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    // ==========================================
    //           GENERIC UTILITY METHODS
    // ==========================================
    private boolean isTrident(ItemStack item) {
        // Accepts plain TRIDENT or any material whose enum name ends in _TRIDENT. Null and air
        // count as no trident.
        if (item == null || item.getType().isAir()) return false;
        String matName = item.getType().name();
        return matName.equals("TRIDENT") || matName.endsWith("_TRIDENT");
    }

    private boolean validateTridentAura(Player player, AuraProfile profile) {
        // Checks level before aura type and reports only the first failure, so a low-level player
        // with the wrong aura sees just the level message.
        if (profile.getLevel() < 7) {
            player.sendMessage(Component.text("⚠️ Tidal aura requires Level 7+", NamedTextColor.RED));
            return false;
        }
        if (profile.getAuraType() != AuraProfile.AuraType.TIDAL) {
            player.sendMessage(Component.text("⚠️ This weapon requires the Tidal aura!", NamedTextColor.RED));
            return false;
        }
        return true;
    }

    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        // Checks and stamps in one step: when the move is ready, now is recorded as its last use.
        // Only call this right before a cast that will happen.
        UUID uuid = player.getUniqueId();
        // Creates the per-player map on first use, so the get calls below never return null.
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        // A move never used defaults to 0, which counts as ready because now minus 0 exceeds every
        // cooldown passed in here.
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUse < cooldownMillis) {
            // Rounds up to whole seconds. Example: with an 8000 ms cooldown and 2500 ms elapsed,
            // 5500 / 1000 = 5, plus 1 gives 6s.
            long remainingSec = ((cooldownMillis - (now - lastUse)) / 1000) + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }
        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    // ==========================================
    //            SPELL SELECTION UI
    // ==========================================
    public void cycleSpell(Player player) {
        // Advances the player's selection by one and shows its name as a title subtitle with a
        // click sound. It does no level or aura check itself.
        UUID uuid = player.getUniqueId();
        int current = selectedSpells.getOrDefault(uuid, 0);

        // Wraps from the last index back to 0, so index 2 goes to 0.
        current = (current + 1) % spells.length;
        selectedSpells.put(uuid, current);

        String activeSpell = spells[current];
        player.showTitle(Title.title(
                Component.empty(),
                Component.text("🌀 Selected Spell: " + activeSpell, NamedTextColor.AQUA, TextDecoration.BOLD)
        ));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
    }

    // ==========================================
    //             LISTENERS
    // ==========================================
    @EventHandler
    public void onTridentInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (!isTrident(player.getInventory().getItemInMainHand())) return;

        Action action = event.getAction();
        // Only sneak plus right-click is validated and cancelled. Every other interaction with the
        // trident goes through unchanged, with no aura message.
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // The profile is built only for a sneak plus right-click, so other trident clicks cost
            // nothing here.
            AuraProfile profile = new AuraProfile(player);
            // On failure the event is not cancelled, so the click keeps its normal effect while
            // the message is still sent.
            if (!validateTridentAura(player, profile)) return;

            // The event is cancelled for both hands, but the cycle runs only for the main-hand
            // event. This stops a single click from advancing the selection twice.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            cycleSpell(player);
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        if (!isTrident(player.getInventory().getItemInMainHand())) return;

        AuraProfile profile = new AuraProfile(player);
        // If validation fails, the swap is not cancelled and the items swap as usual.
        if (!validateTridentAura(player, profile)) return;

        event.setCancelled(true); // Prevent hand-swapping

        UUID uuid = player.getUniqueId();
        int current = selectedSpells.getOrDefault(uuid, 0);
        String spell = spells[current];

        switch (spell) {
            case "Tidal Riptide":
                // Check if this is an initial launch or an aerial slam combo
                if (isWaitingForSlam(uuid)) {
                    // The slam costs no gauge and uses its own cooldown key, separate from the
                    // launch.
                    if (isCooldownReady(player, "Tidal Riptide Slam", 8000)) executeTidalRiptideSlam(player, profile);
                } else {
                    // The gauge is looked at first, so a short gauge starts no cooldown. The
                    // cooldown is then checked and stamped, and the gauge is consumed only if it
                    // was ready.
                    if (profile.getGauge() >= 0.3f && isCooldownReady(player, "Tidal Riptide Launch", 8000) && profile.consumeGauge(0.3f)) {
                        executeTidalRiptideLaunch(player, profile);
                    }
                }
                break;
            case "Scylla's Surge":
                // Follows the same order as the launch: a gauge of 0.35 is needed and the cooldown
                // is 10 s.
                if (profile.getGauge() >= 0.35f && isCooldownReady(player, "Scylla's Surge", 10000) && profile.consumeGauge(0.35f)) {
                    executeScyllasSurge(player, profile);
                }
                break;
            case "Abyssal Javelin":
                // Needs a gauge of 0.4 and has a 12 s cooldown.
                if (profile.getGauge() >= 0.4f && isCooldownReady(player, "Abyssal Javelin", 12000) && profile.consumeGauge(0.4f)) {
                    executeAbyssalJavelin(player, profile);
                }
                break;
        }
    }

    // ==========================================
    //           SPELL IMPLEMENTATIONS
    // ==========================================

    public boolean isWaitingForSlam(UUID uuid) {
        // Expired windows are removed here, lazily, rather than by a timer. Example: launch at t,
        // then a check at t+6000 still returns true, and one at t+6001 removes the entry and
        // returns false.
        if (!activeCombos.containsKey(uuid)) return false;
        if (System.currentTimeMillis() - activeCombos.get(uuid).timestamp > 6000) {
            activeCombos.remove(uuid);
            return false;
        }
        return true;
    }

    /**
     * Closes the player's combo window without casting the slam.
     */
    public void removeCombo(UUID uuid) {
        activeCombos.remove(uuid);
    }

    private void executeTidalRiptideLaunch(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        Location startLoc = player.getLocation();
        Vector dir = startLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color != null ? color : Color.AQUA, 1.8f);

        player.getWorld().playSound(startLoc, Sound.ITEM_TRIDENT_RIPTIDE_3, 1.2f, 0.8f);
        // The horizontal push is 1.2 times the look direction, and the vertical speed is always
        // set to 1.2 whatever the pitch.
        player.setVelocity(dir.clone().multiply(1.2).setY(1.2)); // Riptide Forward Bound
        // Slow falling lasts 120 ticks and shows its icon but no particles. This keeps the player
        // airborne for the follow-up slam.
        player.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 120, 2, false, false, true));
        player.sendMessage(Component.text("🌀 TIDAL RIPTIDE: Airborne Juggler Engaged!", NamedTextColor.AQUA, TextDecoration.BOLD));

        activeCombos.put(uuid, new ComboState(System.currentTimeMillis())); // Open 6-second aerial combo window

        // Inject AoE juggling dash check along path
        for (int i = 1; i <= 4; i++) {
            Location stepLoc = startLoc.clone().add(dir.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.DUST, stepLoc.clone().add(0, 1, 0), 20, 0.4, 0.4, 0.4, 0, dust);

            for (Entity entity : player.getWorld().getNearbyEntities(stepLoc, 1.5, 2, 1.5)) {
                if (entity instanceof LivingEntity target && !entity.equals(player)) {
                    target.setVelocity(new Vector(0, 1.2, 0)); // Lift target into air
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 60, 2, false, false, true));
                    target.damage(6.0, player);
                }
            }
        }
    }

    private void executeTidalRiptideSlam(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        activeCombos.remove(uuid); // Clear state immediately
        // Drops the launch's slow falling so the downward velocity is not damped.
        player.removePotionEffect(PotionEffectType.SLOW_FALLING);

        Location startLoc = player.getLocation();
        Vector dir = startLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color != null ? color : Color.AQUA, 2.0f);

        // The forward speed is 1.8 times the look direction, and the vertical speed is fixed at
        // -2.5.
        player.setVelocity(dir.clone().multiply(1.8).setY(-2.5)); // Apply high-velocity slam
        player.getWorld().playSound(startLoc, Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 1.4f);
        player.sendMessage(Component.text("💥 TIDAL SLAM! Driving Targets Downward!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        // Polls every tick from the next tick on. It stops when the player logs off, dies, lands,
        // or after 60 ticks. The landing burst fires whenever the player is still online,
        // including on death or when time runs out.
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                ticks++;
                if (!player.isOnline() || player.isDead() || player.isOnGround() || ticks > 60) {
                    cancel();
                    if (player.isOnline()) {
                        Location landLoc = player.getLocation();
                        landLoc.getWorld().spawnParticle(Particle.DUST, landLoc.clone().add(0, 0.5, 0), 40, 1.5, 0.2, 1.5, 0, dust);
                        landLoc.getWorld().playSound(landLoc, Sound.BLOCK_ANVIL_LAND, 1.0f, 0.8f);

                        // Targets within 3.5 blocks horizontally and 2 vertically lose slow
                        // falling, so they fall at once, and are pushed down and damaged.
                        for (Entity entity : landLoc.getWorld().getNearbyEntities(landLoc, 3.5, 2, 3.5)) {
                            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                                target.removePotionEffect(PotionEffectType.SLOW_FALLING);
                                target.setVelocity(new Vector(0, -1.5, 0)); // Slam targets into the floor
                                target.damage(15.0, player);
                            }
                        }
                    }
                }
            }
        }.runTaskTimer(plugin, 1L, 1L);
    }

    private void executeScyllasSurge(Player player, AuraProfile profile) {
        Location startLoc = player.getLocation();
        Vector dir = startLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color != null ? color : Color.fromRGB(0, 180, 216), 1.8f);

        player.getWorld().playSound(startLoc, Sound.ENTITY_GENERIC_SPLASH, 1.2f, 0.6f);
        player.sendMessage(Component.text("🌊 SCYLLA'S SURGE! Advancing Tidal Wave Unleashed!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        // Runs every 2 ticks, moving the wave 1 block each run. It gives 12 runs (1 to 12 blocks)
        // and cancels on the 13th.
        new BukkitRunnable() {
            double currentDist = 0;
            // Makes sure each target is hit at most once per cast, even though the boxes from
            // consecutive steps overlap.
            final List<UUID> hitEntities = new ArrayList<>();

            @Override
            public void run() {
                currentDist += 1.0;
                if (currentDist > 12) {
                    cancel();
                    return;
                }

                Location currentCenter = startLoc.clone().add(dir.clone().multiply(currentDist));

                // Spawns dynamic ocean wave arch slice along 80 degree field of view angles
                for (double angle = -40; angle <= 40; angle += 6) {
                    Vector offsetDir = rotateVectorAroundY(dir, Math.toRadians(angle));
                    // Arc points are measured from the fixed cast origin, not from where the
                    // player is now.
                    Location waveBase = startLoc.clone().add(offsetDir.clone().multiply(currentDist));
                    waveBase.getWorld().spawnParticle(Particle.DUST, waveBase.clone().add(0, 1, 0), 1, 0.1, 0.1, 0.1, 0, dust);
                }

                // Hit detection uses only a box around the centre line. The side particles of the
                // arc do not hit anything.
                for (Entity entity : currentCenter.getWorld().getNearbyEntities(currentCenter, 2.0, 2.5, 2.0)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player) && !hitEntities.contains(target.getUniqueId())) {
                        hitEntities.add(target.getUniqueId());

                        Vector pushVelocity = target.getLocation().toVector().subtract(startLoc.toVector()).normalize();
                        // The push points away from the cast origin. Y is set to 0.35 before the
                        // whole vector is scaled by 1.8, so the final lift is 0.63.
                        target.setVelocity(pushVelocity.setY(0.35).multiply(1.8)); // Heavy forward launch
                        target.damage(16.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 2, false, false, true));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 2L);
    }

    private void executeAbyssalJavelin(Player player, AuraProfile profile) {
        // Starts at eye height, so the projectile follows the player's exact aim.
        Location startLoc = player.getEyeLocation();
        Vector dir = startLoc.getDirection().normalize();
        Color color = profile.getAuraColor();
        Particle.DustOptions dust = new Particle.DustOptions(color != null ? color : Color.AQUA, 2.0f);

        player.getWorld().playSound(startLoc, Sound.ITEM_TRIDENT_THROW, 1.2f, 0.8f);
        player.sendMessage(Component.text("🗡️ ABYSSAL JAVELIN! Spectral Trident Fired!", NamedTextColor.AQUA, TextDecoration.BOLD));

        // Moves 1 block per tick. There is no hit list, so a target can take the 22-damage path
        // hit on several ticks before the burst.
        new BukkitRunnable() {
            double distance = 0;
            Location currentLoc = startLoc.clone();

            @Override
            public void run() {
                distance += 1.0;
                currentLoc.add(dir.clone().multiply(1.0));

                // The check runs after moving. The burst therefore lands 17 blocks out or inside
                // the first non-air block reached.
                if (distance > 16 || !currentLoc.getBlock().getType().isAir()) {
                    cancel();
                    currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 60, 1.5, 1.5, 1.5, 0, dust);
                    // Shows lightning as a visual effect only. All the damage comes from the loop
                    // below.
                    currentLoc.getWorld().strikeLightningEffect(currentLoc); // Ethereal energy strike burst

                    for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 3.0, 3.0, 3.0)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            target.damage(16.0, player);
                            target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 100, 2));
                        }
                    }
                    return;
                }

                currentLoc.getWorld().spawnParticle(Particle.DUST, currentLoc, 10, 0.2, 0.2, 0.2, 0, dust);
                for (Entity entity : currentLoc.getWorld().getNearbyEntities(currentLoc, 1.5, 1.5, 1.5)) {
                    if (entity instanceof LivingEntity target && !entity.equals(player)) {
                        target.damage(22.0, player);
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 1));
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    /**
     * Rotates within the x-z plane and leaves y unchanged. Example: (1, 0, 0) rotated by 90
     * degrees gives about (0, 0, 1).
     */
    private Vector rotateVectorAroundY(Vector vec, double angle) {
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        double x = vec.getX() * cos - vec.getZ() * sin;
        double z = vec.getX() * sin + vec.getZ() * cos;
        return new Vector(x, vec.getY(), z);
    }

    // Inner class used to trace combo window duration
    public static class ComboState {
        /**
         * Holds the currentTimeMillis value from the moment the launch opened the window.
         */
        public long timestamp;
        public ComboState(long timestamp) { this.timestamp = timestamp; }
    }
}
