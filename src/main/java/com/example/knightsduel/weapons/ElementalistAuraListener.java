/*
 * Gives players with the Elementalist aura who hold a wand three spells, selected by
 * sneak-right-clicking and cast with the swap-hands key. Each player's state lives in three maps
 * keyed by UUID: the selected spell index, the end time of any lockout, and the set of distinct
 * spells cast in the current rotation. A cast first checks the lockout, then takes 10% aura, then
 * starts the spell's repeating scheduler tasks, then records the index. Once all three distinct
 * spells have been cast, the set is cleared and a random 5–7 second lockout begins. Fire Volley
 * and Wind Vortex each run a one-second charge task that hands off to a second phase only if the
 * caster is still online.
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

public class ElementalistAuraListener implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Index into SPELL_NAMES; a missing entry counts as 0 (Icebound Vortex) in both handlers
     * because they read it with getOrDefault.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Epoch milliseconds when the lockout ends; a missing entry reads as 0, which is always in the
     * past, so there is no lockout.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Holds distinct indices, so casting the same spell again does not advance the rotation: casts
     * 0, 0, 1 give size 2, and a later 2 makes it 3 and triggers exhaustion.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    /**
     * The order must match the switch cases in onSpellCast, and the length sets both the cycle
     * modulus and the exhaustion threshold.
     */
    private static final String[] SPELL_NAMES = {
        "Icebound Vortex",
        "Fire Volley",
        "Wind Vortex"
    };

    public ElementalistAuraListener(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the presence of a string under KEY_WAND_TIER is checked; the tier value itself is not
     * read here.
     */
    private boolean isWand(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return false;
        return item.getItemMeta().getPersistentDataContainer()
                .has(CustomWeaponManager.KEY_WAND_TIER, PersistentDataType.STRING);
    }

    /**
     * Shift Right-Click to cycle spells -> Selection Title
     */
    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        // Both tests run before the action is looked at, so every interaction without a wand or
        // the Elementalist aura passes through uncancelled.
        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.ELEMENTALIST) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelling comes before the hand test, so an off-hand copy of the same click is also
            // cancelled but does not advance the index a second time.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;

            UUID uuid = player.getUniqueId();
            int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
            // Wraps around: from 2, (2+1) % 3 = 0 selects Icebound Vortex again; a player with no
            // entry goes from the default 0 to 1, Fire Volley.
            int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
            activeSpellIndex.put(uuid, nextIndex);

            // Selection title
            Component spellMessage = Component.text("❄️ Selected: ", NamedTextColor.DARK_AQUA)
                    .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.GOLD, TextDecoration.BOLD))
                    .decoration(TextDecoration.ITALIC, false);

            // The main title is empty and the spell name shows as the subtitle, with no fade-in,
            // 1.25 s on screen and a 0.5 s fade-out.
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
     * Swap Hand Items key triggers Spell Cast
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onSpellCast(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isWand(mainHand) || profile.getAuraType() != AuraProfile.AuraType.ELEMENTALIST) return;

        // Always cancel the hand swap
        event.setCancelled(true);

        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();

        // Check lockout state
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);
        // The lockout is tested before consumeGauge, so an attempt during a lockout spends no
        // aura. Example: 2500 ms left gives 2500/1000 + 1 = 3 s shown.
        if (now < lockoutEnd) {
            long remainingSec = (lockoutEnd - now) / 1000 + 1;
            player.sendMessage(Component.text("⚡ Defenseless! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Consume 10% Aura per spell
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // Each execute method only plays its opening effects and schedules tasks before returning,
        // so the rotation bookkeeping below runs at cast time rather than when the spell finishes.
        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);
        switch (spellIndex) {
            case 0 -> executeIceboundVortex(player);
            case 1 -> executeFireVolley(player);
            case 2 -> executeWindVortex(player);
        }

        // Record rotation index
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        // The index is recorded only after aura was taken and the spell started; a rejected cast
        // never counts toward exhaustion.
        usedSet.add(spellIndex);

        // Exhaustion check
        if (usedSet.size() >= SPELL_NAMES.length) {
            // Clearing starts a fresh rotation, so the next lockout again needs all three distinct
            // spells.
            usedSet.clear();
            // Randomized 5-7 sec exhaustion lockout
            long cooldownDurationMillis = 5000 + (long)(Math.random() * 2000);
            // The lockout is measured from this cast's time, while the spell just started keeps
            // running. Example: a random value of 0.4 gives 5000 + 800 = 5800 ms, printed as
            // "5.8".
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! You are left defenseless for " + String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    // =====================================
    // 1. ICEBOUND VORTEX (A twisting vortex of ice magic that pulls enemies to the hit point)
    // =====================================
    private void executeIceboundVortex(Player player) {
        // The task runs every 2 ticks starting at once, and ticks counts game ticks, so passes run
        // at 0, 2, …, 58: 30 passes over 3 seconds. Each pass aims again from the player's current
        // eye, so the vortex follows where they look.
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_GLASS_BREAK, 1.0f, 0.6f);

        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                if (!player.isOnline() || ticks >= 60) { // 3.0 seconds max duration
                    this.cancel();
                    return;
                }

                Location eye = player.getEyeLocation();
                Vector dir = eye.getDirection().normalize();
                
                // Ray trace up to 20 blocks to find vortex center
                RayTraceResult result = player.getWorld().rayTraceBlocks(eye, dir, 20.0);
                // rayTraceBlocks ignores entities; on a miss the center is placed 20 blocks along
                // the look direction.
                Location vortexLoc = (result != null && result.getHitPosition() != null) 
                        ? result.getHitPosition().toLocation(player.getWorld()) 
                        : eye.clone().add(dir.clone().multiply(20.0));

                // Draw the stream of magic through the air
                double dist = eye.distance(vortexLoc);
                // A stream point every 0.8 blocks; a full 20-block miss gives 25 points.
                for (double d = 0; d < dist; d += 0.8) {
                    Location pLoc = eye.clone().add(dir.clone().multiply(d));
                    pLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, pLoc, 1, 0.05, 0.05, 0.05, 0.01);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 1, new Particle.DustOptions(Color.fromRGB(150, 220, 255), 0.8f));
                }

                // Render the vortex at the impact point
                vortexLoc.getWorld().spawnParticle(Particle.SNOWFLAKE, vortexLoc, 15, 1.5, 0.2, 1.5, 0.05);
                vortexLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, vortexLoc, 5, 0.5, 0.5, 0.5, 0.02);
                vortexLoc.getWorld().playSound(vortexLoc, Sound.BLOCK_POWDER_SNOW_BREAK, 0.8f, 0.7f);

                // Pull entities towards the vortex center
                for (Entity entity : vortexLoc.getWorld().getNearbyEntities(vortexLoc, 6, 4, 6)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        // Pull towards the impact point gently
                        Vector pull = vortexLoc.toVector().subtract(target.getLocation().toVector()).normalize().multiply(0.35);
                        pull.setY(0.05); // Slight lift
                        target.setVelocity(pull);
                        // Both effects last 200 ticks and are reapplied each pass, so they run for
                        // about 10 s after the last pull; amplifiers 3 and 1 mean Slowness IV and
                        // Weakness II.
                        target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 200, 3));
                        target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 200, 1));
                    }
                }

                ticks += 2;
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    // =====================================
    // 2. FIRE VOLLEY (Bursts forth a torrent of fire while wiping enemy fire resistances)
    // =====================================
    private void executeFireVolley(Player player) {
        player.sendMessage(Component.text("🔥 Charging Soulfire Energy...", NamedTextColor.DARK_AQUA));
        player.getWorld().playSound(player.getLocation(), Sound.BLOCK_RESPAWN_ANCHOR_CHARGE, 1.0f, 0.8f);

        // Strip Fire Resistance from nearby enemies
        for (Entity entity : player.getNearbyEntities(6, 6, 6)) {
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                if (target.hasPotionEffect(PotionEffectType.FIRE_RESISTANCE)) {
                    target.removePotionEffect(PotionEffectType.FIRE_RESISTANCE);
                    target.sendMessage(Component.text("🔥 Your Fire Resistance was burned away by Soulfire!", NamedTextColor.RED));
                    target.getWorld().playSound(target.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 1.0f);
                }
            }
        }

        // Particle charge up before the beam unleashes
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // The counter advances 2 per 2-tick run, so 10 charge passes run (0 to 18), and
                // the beam starts on the eleventh run, one second in, only if the caster is still
                // online.
                if (!player.isOnline() || ticks >= 20) {
                    this.cancel();
                    if (player.isOnline()) {
                        startSoulfireBeam(player);
                    }
                    return;
                }
                Location loc = player.getLocation().add(0, 1, 0);
                player.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, loc, 15, 0.8, 0.8, 0.8, 0.05);
                player.getWorld().spawnParticle(Particle.FLAME, loc, 10, 0.5, 0.5, 0.5, 0.02);
                ticks += 2;
            }
        }.runTaskTimer(plugin, 0, 2);
    }

    /**
     * Runs every 5 ticks with durationTicks advanced by 5 to match, giving 20 passes over 5
     * seconds; aim is re-read each pass, so the beam follows the caster's view.
     */
    private void startSoulfireBeam(Player player) {
        player.sendMessage(Component.text("🔥 Soulfire Beam Unleashed!", NamedTextColor.DARK_AQUA, TextDecoration.BOLD));

        new BukkitRunnable() {
            int durationTicks = 0;
            @Override
            public void run() {
                if (!player.isOnline() || durationTicks >= 100) { // 5 seconds max duration
                    this.cancel();
                    return;
                }

                Location eyeLoc = player.getEyeLocation();
                Vector direction = eyeLoc.getDirection().normalize();

                player.getWorld().playSound(eyeLoc, Sound.ITEM_FIRECHARGE_USE, 0.8f, 0.5f);

                // Stops at blocks (fluids ignored, passable blocks skipped) or at the first living
                // entity other than the caster, with entity boxes widened by 0.5 so near misses
                // still hit.
                RayTraceResult rayTrace = player.getWorld().rayTrace(
                        eyeLoc, direction, 20, FluidCollisionMode.NEVER, true, 0.5,
                        e -> e instanceof LivingEntity && !e.equals(player)
                );

                // Particles stop at whatever the trace hit, block or entity; with no hit they span
                // the full 20 blocks.
                double maxDist = (rayTrace != null && rayTrace.getHitPosition() != null)
                        ? eyeLoc.toVector().distance(rayTrace.getHitPosition())
                        : 20.0;

                // From 0.5 in steps of 0.5: a full 20-block beam draws 39 points.
                for (double d = 0.5; d < maxDist; d += 0.5) {
                    Location pLoc = eyeLoc.clone().add(direction.clone().multiply(d));
                    pLoc.getWorld().spawnParticle(Particle.SOUL_FIRE_FLAME, pLoc, 2, 0.05, 0.05, 0.05, 0.01);
                    pLoc.getWorld().spawnParticle(Particle.FLAME, pLoc, 2, 0.05, 0.05, 0.05, 0.01);
                }

                if (rayTrace != null && rayTrace.getHitEntity() instanceof LivingEntity hitTarget) {
                    // Resetting noDamageTicks lets the 2.0 hit every 5 ticks land instead of being
                    // absorbed by the invulnerability window left by the previous hit; holding a
                    // target all 20 passes deals up to 40 damage.
                    hitTarget.setNoDamageTicks(0);
                    hitTarget.damage(2.0, player); // 1 heart of damage every 5 ticks
                    // Fire is set to 60 ticks, not added, so each hit only refreshes it.
                    hitTarget.setFireTicks(60);
                    hitTarget.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 40, 1));
                }

                durationTicks += 5; // tick every 5 ticks for beam damage
            }
        }.runTaskTimer(plugin, 0, 5);
    }

    // =====================================
    // 3. WIND VORTEX (1s wind vortex buildup, then an eruption that launches enemies into the sky)
    // =====================================
    private void executeWindVortex(Player player) {
        // centerLoc is taken once at cast time, so the pull and the eruption stay at the spot
        // where the caster stood even if they move away.
        player.sendMessage(Component.text("🌪️ Summoning Wind Vortex...", NamedTextColor.AQUA, TextDecoration.BOLD));

        Location centerLoc = player.getLocation();
        centerLoc.getWorld().playSound(centerLoc, Sound.ENTITY_ENDER_DRAGON_FLAP, 1.0f, 1.5f);
        centerLoc.getWorld().playSound(centerLoc, Sound.ITEM_ELYTRA_FLYING, 1.0f, 0.8f);

        // Gusts during a 1 sec charge
        new BukkitRunnable() {
            int ticks = 0;
            @Override
            public void run() {
                // Advancing 4 per 4-tick run gives 5 pull passes (0, 4, 8, 12, 16); the sixth run,
                // at 20, triggers the launch if the caster is online.
                if (!player.isOnline() || ticks >= 20) { // 1 second buildup before launch
                    this.cancel();
                    if (player.isOnline()) {
                        triggerWindLaunch(player, centerLoc);
                    }
                    return;
                }

                // Draw gust particles at random points around the center
                for (int i = 0; i < 3; i++) {
                    double angle = Math.random() * Math.PI * 2;
                    // Gusts land on a ring between 2 and 5 blocks from the center, up to 2 blocks
                    // above it.
                    double radius = 2.0 + Math.random() * 3.0;
                    Location pLoc = centerLoc.clone().add(Math.cos(angle) * radius, Math.random() * 2.0, Math.sin(angle) * radius);
                    pLoc.getWorld().spawnParticle(Particle.CLOUD, pLoc, 1, 0, 0.1, 0, 0.05);
                    pLoc.getWorld().spawnParticle(Particle.SWEEP_ATTACK, pLoc, 1, 0, 0, 0, 0);
                }

                // Pull enemies near the center
                for (Entity entity : centerLoc.getWorld().getNearbyEntities(centerLoc, 7, 4, 7)) {
                    if (entity instanceof LivingEntity target && !target.equals(player)) {
                        // Horizontal pull of 0.4 toward the center with the vertical part set to
                        // 0.1; like the ice vortex, this replaces the target's velocity each pass.
                        Vector pullDir = centerLoc.toVector().subtract(target.getLocation().toVector()).normalize().multiply(0.4);
                        pullDir.setY(0.1);
                        target.setVelocity(pullDir);
                    }
                }

                ticks += 4;
            }
        }.runTaskTimer(plugin, 0, 4);
    }

    /**
     * One pass: fires the burst effects at the fixed center, then damages and launches every
     * living entity except the caster within 6 blocks horizontally and 4 vertically.
     */
    private void triggerWindLaunch(Player player, Location centerLoc) {
        centerLoc.getWorld().playSound(centerLoc, Sound.ENTITY_BREEZE_WIND_BURST, 1.5f, 1.0f);
        centerLoc.getWorld().spawnParticle(Particle.GUST, centerLoc.clone().add(0, 1, 0), 5, 1.0, 1.0, 1.0, 0.1);
        centerLoc.getWorld().spawnParticle(Particle.SONIC_BOOM, centerLoc.clone().add(0, 1, 0), 1, 0, 0, 0, 0);

        for (Entity entity : centerLoc.getWorld().getNearbyEntities(centerLoc, 6, 4, 6)) {
            if (entity instanceof LivingEntity target && !target.equals(player)) {
                // Cleared so the 6.0 impact still lands on targets that were just hit by another
                // spell.
                target.setNoDamageTicks(0);
                target.damage(6.0, player); // 3 hearts impact damage
                Vector launchVel = new Vector(0, 1.45, 0); // strong upward launch
                target.setVelocity(launchVel);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 100, 0));
            }
        }

        player.sendMessage(Component.text("💨 Wind Vortex Eruption! Enemies launched skyward!", NamedTextColor.AQUA, TextDecoration.BOLD));
    }
}
