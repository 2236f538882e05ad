/*
 * Turns a spear held by a player whose aura profile is of spear type into a three-spell caster.
 * Sneak-right-click advances that player's selected spell and shows its name as a title. The
 * hand-swap key casts the selected spell, but only when no exhaustion lockout is running and the
 * profile's gauge accepts a 10% charge. Three per-player maps are shared by these paths: the
 * selected index, the set of distinct spells cast since the last lockout, and the lockout end
 * time. Once all three spells have been cast, the set is emptied and a lockout of five to seven
 * seconds begins.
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

public class SpearAbilities implements Listener {

    private final KnightsDuelPlugin plugin;
    /**
     * Selected spell per player; an absent entry reads as index 0, the first spell.
     */
    private final Map<UUID, Integer> activeSpellIndex = new HashMap<>();
    /**
     * Wall-clock millis when a player's lockout ends; an absent entry reads as 0, so there is no
     * lockout.
     */
    private final Map<UUID, Long> exhaustionLockoutEndTime = new HashMap<>();
    /**
     * Distinct spell indices cast since the last lockout. Only its size is tested, so recasting
     * one spell does not move the player toward a lockout.
     */
    private final Map<UUID, Set<Integer>> usedSpellsInRotation = new HashMap<>();

    /**
     * Order fixes the index used by cycleSpell's title and by executeSpell's switch. The length is
     * both the cycle modulus and the rotation size.
     */
    private static final String[] SPELL_NAMES = {
            "Skystrike Vault",  // 🚀 Sky dash combo!
            "Phalanx Shockwave", // ⚡ Lightning lunge!
            "Gungnir's Charge"
    };

    public SpearAbilities(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null and air count as non-spears; any material name containing SPEAR matches.
     */
    private boolean isSpear(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String type = item.getType().name();
        return type.contains("SPEAR") || type.endsWith("_SPEAR");
    }

    /**
     * Public entry that does exactly what cycleSpell does.
     */
    public void handleAbilityCycle(Player player) {
        cycleSpell(player);
    }

    /**
     * Advances with wraparound. A player never cycled reads 0 and moves to 1, and index 2 moves to
     * (2 + 1) % 3 = 0, so the first spell is only reached again after a full lap.
     */
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int currentIndex = activeSpellIndex.getOrDefault(uuid, 0);
        int nextIndex = (currentIndex + 1) % SPELL_NAMES.length;
        activeSpellIndex.put(uuid, nextIndex);

        Component spellMessage = Component.text("", NamedTextColor.GOLD)
                .append(Component.text(SPELL_NAMES[nextIndex], NamedTextColor.YELLOW, TextDecoration.BOLD))
                .decoration(TextDecoration.ITALIC, false);

        // Empty main title with the spell name as subtitle, shown at once for 1250 ms and then
        // faded out over 500 ms.
        Title title = Title.title(
                Component.empty(),
                spellMessage,
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );

        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.6f, 1.4f);
    }

    /**
     * Checks run in order, lockout first and then gauge, so a locked-out player is not charged.
     * The cast uses the selected index, which casting leaves unchanged; only cycleSpell moves it.
     */
    public void executeSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        long lockoutEnd = exhaustionLockoutEndTime.getOrDefault(uuid, 0L);

        if (now < lockoutEnd) {
            // Integer division plus one rounds up: 4300 ms left gives 4 + 1 = 5 s, and exactly
            // 1000 ms left gives 2 s.
            long remainingSec = (lockoutEnd - now) / 1000 + 1;
            player.sendMessage(Component.text("⚡ Combat Exhaustion! Spells locked out for " + remainingSec + "s", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        // The cast only goes ahead when consumeGauge returns true for the 0.10 fraction.
        if (!profile.consumeGauge(0.10f)) {
            player.sendMessage(Component.text("❌ Not enough Aura! (Requires 10%)", NamedTextColor.RED));
            player.playSound(player.getLocation(), Sound.ENTITY_VILLAGER_NO, 0.6f, 1.0f);
            return;
        }

        int spellIndex = activeSpellIndex.getOrDefault(uuid, 0);

        switch (spellIndex) {
            case 0 -> executeSkystrikeVault(player, profile);
            case 1 -> executePhalanxShockwave(player, profile);
            case 2 -> executeGungnirsCharge(player, profile);
        }

        // Records the spell after it has run. With three names, the third distinct spell triggers
        // the lockout: casting 0, 0, 1, 2 locks out on the fourth cast.
        Set<Integer> usedSet = usedSpellsInRotation.computeIfAbsent(uuid, k -> new HashSet<>());
        usedSet.add(spellIndex);

        if (usedSet.size() >= SPELL_NAMES.length) {
            usedSet.clear();
            // Base 5000 ms plus up to 2000 ms at random, so 5000 to just under 7000. A draw of
            // 0.25 gives 5500 ms, shown as 5.5s, and the end time builds on the now taken at
            // entry.
            long cooldownDurationMillis = 5000 + (long)(Math.random() * 2000);
            exhaustionLockoutEndTime.put(uuid, now + cooldownDurationMillis);
            player.sendMessage(Component.text("⚠️ Rotation Exhausted! Weapon overloaded for " +
                    String.format("%.1f", cooldownDurationMillis / 1000.0) + "s!", NamedTextColor.DARK_RED, TextDecoration.BOLD));
            player.playSound(player.getLocation(), Sound.ENTITY_ITEM_BREAK, 1.0f, 0.5f);
        }
    }

    @EventHandler
    public void onSpellCycle(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // A fresh profile is built for each event, and both the item material and the aura type
        // must match before anything else happens.
        AuraProfile profile = new AuraProfile(player);

        if (!isSpear(mainHand) || profile.getAuraType() != AuraProfile.AuraType.SPEAR) return;

        Action action = event.getAction();
        if (player.isSneaking() && (action == Action.RIGHT_CLICK_AIR || action == Action.RIGHT_CLICK_BLOCK)) {
            // Cancelled before the hand check, so the off-hand copy of the interaction is
            // suppressed too while only the main-hand one cycles, keeping one click to one step.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            // Below level 7 the player gets a message instead of a cycle.
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            } else {
                player.sendMessage(Component.text("❌ Your aura level must be at least 7 to cycle spells!", NamedTextColor.RED));
            }
        }
    }

    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isSpear(mainHand) || profile.getAuraType() != AuraProfile.AuraType.SPEAR) return;

        // Consuming the swap event keeps the held spear in place while the key casts instead.
        event.setCancelled(true);
        executeSpell(player, profile);
    }

    public void executeSkystrikeVault(Player player, AuraProfile profile) {
        // setY replaces the vertical part of the scaled look direction. The leap is therefore 0.9
        // horizontally along the view, less when looking up or down, with a fixed 1.3 upward push.
        Vector vault = player.getLocation().getDirection().normalize().multiply(0.9).setY(1.3);
        player.setVelocity(vault);

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_LAUNCH, 1.0f, 0.8f);
        player.sendMessage(Component.text("🚀 SKYSTRIKE VAULT!", NamedTextColor.GOLD, TextDecoration.BOLD));

        // Watches the jump every tick after a 5-tick delay, for at most 100 ticks or until the
        // player goes offline or dies.
        new BukkitRunnable() {
            int ticks = 0;
            boolean airborne = false;

            @Override
            public void run() {
                ticks++;
                if (!player.isOnline() || player.isDead() || ticks > 100) {
                    cancel();
                    return;
                }

                // airborne must be seen before a landing counts, so a player still on the ground
                // at the first checks does not trigger the impact. If the player never leaves the
                // ground within 100 ticks, no damage is dealt.
                if (!player.isOnGround()) {
                    airborne = true;
                    player.getWorld().spawnParticle(Particle.FIREWORK, player.getLocation(), 3, 0.1, 0.1, 0.1, 0.01);
                } else if (airborne) {
                    Location impact = player.getLocation();
                    player.getWorld().spawnParticle(Particle.EXPLOSION, impact, 1, 0, 0, 0, 0);
                    player.getWorld().playSound(impact, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.2f);

                    // Box half-sizes 4, 3, 4 around the landing spot. Every living entity except
                    // the caster takes 24 damage credited to the player and is lifted straight up.
                    for (Entity entity : player.getWorld().getNearbyEntities(impact, 4.0, 3.0, 4.0)) {
                        if (entity instanceof LivingEntity target && !entity.equals(player)) {
                            target.damage(24.0, player);
                            target.setVelocity(new Vector(0, 0.6, 0));
                        }
                    }
                    // One impact per vault; the task stops right after it.
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 5L, 1L);
    }

    public void executePhalanxShockwave(Player player, AuraProfile profile) {
        Location loc = player.getLocation();
        // Each step below clones dir and loc because Vector and Location arithmetic changes the
        // object in place. Without the clones the direction would grow on every step.
        Vector dir = loc.getDirection().normalize();

        Vector playerLunge = dir.clone().multiply(1.35).setY(0.2);
        player.setVelocity(playerLunge);

        player.getWorld().playSound(loc, Sound.ITEM_TRIDENT_RIPTIDE_3, 1.0f, 0.6f);
        player.getWorld().playSound(loc, Sound.ENTITY_PLAYER_ATTACK_KNOCKBACK, 1.0f, 1.2f);
        player.sendMessage(Component.text("⚡ PHALANX SHOCKWAVE!", NamedTextColor.YELLOW, TextDecoration.BOLD));

        Set<Entity> hitTargets = new HashSet<>();

        // Samples six points 1 to 6 blocks ahead of the start position, not of the lunging player,
        // so all hits land at once along the initial line.
        for (int i = 1; i <= 6; i++) {
            Location checkLoc = loc.clone().add(dir.clone().multiply(i));
            player.getWorld().spawnParticle(Particle.CRIT, checkLoc, 8, 0.4, 0.4, 0.4, 0.1);

            // Boxes of half-size 2 overlap between steps. hitTargets.add returns false for an
            // entity already hit, so each target is launched and damaged once.
            for (Entity entity : player.getWorld().getNearbyEntities(checkLoc, 2.0, 2.0, 2.0)) {
                if (entity instanceof LivingEntity target && !entity.equals(player) && hitTargets.add(target)) {
                    Vector launch = dir.clone().multiply(1.4).setY(1.3);
                    target.setVelocity(launch);
                    // 200 ticks is 10 s; amplifier 2 is level III.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOW_FALLING, 200, 2));
                    target.damage(20.0, player);

                    // Lightning follows 8 ticks later, and only if the target is still valid and
                    // alive by then.
                    new BukkitRunnable() {
                        @Override
                        public void run() {
                            if (target.isValid() && !target.isDead()) {
                                target.getWorld().strikeLightning(target.getLocation());
                            }
                        }
                    }.runTaskLater(plugin, 8L);
                }
            }
        }
    }

    public void executeGungnirsCharge(Player player, AuraProfile profile) {
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_WITHER_SPAWN, 0.7f, 1.6f);
        player.sendMessage(Component.text("👁️ GUNGNIR'S CHARGE!", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));

        // Durations are in ticks, so 400 is 20 s and 300 is 15 s. Amplifiers count from 0, so 20
        // on speed is level 21 and 4 is level V.
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, 400, 0));
        player.addPotionEffect(new PotionEffect(PotionEffectType.SPEED, 300, 20));
        player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 400, 4));
        player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 400, 4));

        // Box half-size 30 on each axis, a 60-block cube centred on the caster. Every other living
        // entity in it is marked and slowed for 20 s, with no damage.
        for (Entity entity : player.getWorld().getNearbyEntities(player.getLocation(), 30.0, 30.0, 30.0)) {
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                target.addPotionEffect(new PotionEffect(PotionEffectType.GLOWING, 400, 0));
                target.addPotionEffect(new PotionEffect(PotionEffectType.WEAKNESS, 400, 2));
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 400, 2));
            }
        }

        player.getWorld().spawnParticle(Particle.FLASH, player.getLocation().add(0, 1, 0), 3, 0.3, 0.3, 0.3, 0);
    }
}
