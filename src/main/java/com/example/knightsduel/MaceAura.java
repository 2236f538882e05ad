/*
 * Gives players whose aura type is VOIDER and whose level is 7 or higher three mace abilities,
 * chosen and fired through two event listeners. Sneak plus right-click with a mace in the main
 * hand moves a per-player index through spellNames, and the swap-hands key passes that selection
 * to executeSelectedSpell. That method first calls isCooldownReady, which checks and also stamps a
 * per-player, per-ability timestamp. Only then does it run the ability, which spends aura gauge
 * and removes the stamp if the gauge is short. Two abilities run as repeating tasks every tick and
 * stop themselves with cancel.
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

public class MaceAura implements Listener {

    private final KnightsDuelPlugin plugin;

    // Tracker maps for execution system
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * Player id to ability name to the millisecond time of its last accepted cast, so using one
     * ability does not delay the others. The inner keys must match the exact names passed to
     * isCooldownReady and removed in the abilities.
     */
    private final Map<UUID, Map<String, Long>> cooldowns = new HashMap<>();
    private final String[] spellNames = {"Grab and Dunk", "Voiding Tendency", "Earth Shattering Strike"};

    public MaceAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Null and air are rejected first; after that, only a material named exactly MACE or ending in
     * _MACE counts.
     */
    private boolean isMace(ItemStack item) {
        if (item == null || item.getType().isAir()) return false;
        String matName = item.getType().name();
        return matName.equals("MACE") || matName.endsWith("_MACE");
    }

    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        return color != null ? color : Color.ORANGE;
    }

    // === COOLDOWN CHECKER ===
    private boolean isCooldownReady(Player player, String moveName, long cooldownMillis) {
        UUID uuid = player.getUniqueId();
        // Creates the inner map on first use; the abilities rely on it when they call
        // cooldowns.get(uuid) to remove their entry. A passing check stamps the time at once,
        // before any gauge is spent.
        cooldowns.putIfAbsent(uuid, new HashMap<>());
        long lastUse = cooldowns.get(uuid).getOrDefault(moveName, 0L);
        long now = System.currentTimeMillis();

        if (now - lastUse < cooldownMillis) {
            // Rounds the remaining time down to whole seconds and adds one: with a 10000 ms
            // cooldown and 3500 ms elapsed, 6500 / 1000 gives 6, and the message shows 7s.
            long remainingSec = ((cooldownMillis - (now - lastUse)) / 1000) + 1;
            player.sendMessage(Component.text("⏳ " + moveName + " is on cooldown (" + remainingSec + "s)", NamedTextColor.RED));
            return false;
        }

        cooldowns.get(uuid).put(moveName, now);
        return true;
    }

    // === SPELL SELECTION CYCLE ===
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);
        // Wraps at the array length, so 2 becomes 0, and the first cycle from the default 0
        // selects Voiding Tendency.
        index = (index + 1) % spellNames.length;
        selectedSpellIndex.put(uuid, index);

        String spellName = spellNames[index];
        // The title has no fade-in, stays 1.25 seconds and fades out over 0.5 seconds.
        Title title = Title.title(
                Component.empty(),
                Component.text("🔨 Selected Spell: " + spellName, NamedTextColor.GOLD, TextDecoration.BOLD),
                Title.Times.times(Duration.ofMillis(0), Duration.ofMillis(1250), Duration.ofMillis(500))
        );
        player.showTitle(title);
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.2f);
    }

    public void executeSelectedSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        switch (index) {
            // Cooldowns are 10, 12 and 14 seconds, and the ability runs only if its check passes.
            case 0 -> { if (isCooldownReady(player, "Grab and Dunk", 10000L)) executeGrabAndDunk(player, profile); }
            case 1 -> { if (isCooldownReady(player, "Voiding Tendency", 12000L)) executeVoidingTendency(player, profile); }
            case 2 -> { if (isCooldownReady(player, "Earth Shattering Strike", 14000L)) executeEarthShatteringStrike(player, profile); }
        }
    }

    // === KEYBIND MANAGEMENT ===
    @EventHandler
    public void onMaceInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isMace(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.VOIDER) return;

        // Shift + Right Click = Cycle Spell
        if (player.isSneaking() && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so both hand copies of the click are
            // cancelled, while only the main-hand one cycles.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            } else {
                player.sendMessage(Component.text("⚠️ Mace aura requires Level 7+", NamedTextColor.RED));
            }
        }
    }

    // Swap Hand (F Key) = Execute Spell
    @EventHandler
    public void onAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!isMace(mainHand)) return;

        AuraProfile profile = new AuraProfile(player);
        // Level is checked before aura type, so a low-level player holding a mace gets the level
        // message whatever their aura. The swap is cancelled only when both checks pass; otherwise
        // the items still swap.
        if (profile.getLevel() < 7) {
            player.sendMessage(Component.text("⚠️ Mace aura requires Level 7+", NamedTextColor.RED));
            return;
        }

        if (profile.getAuraType() != AuraProfile.AuraType.VOIDER) {
            player.sendMessage(Component.text("⚠️ This weapon requires the Voider aura!", NamedTextColor.RED));
            return;
        }

        event.setCancelled(true);
        executeSelectedSpell(player, profile);
    }

    // === ABILITIES ===

    // 1. Grab and Dunk (Costs 35% gauge)
    private void executeGrabAndDunk(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.35f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Grab and Dunk!", NamedTextColor.RED));
            // Nothing is cast, so the cooldown that isCooldownReady just started is lifted again.
            cooldowns.get(player.getUniqueId()).remove("Grab and Dunk");
            return;
        }

        LivingEntity foundTarget = null;
        // The box reaches 3 blocks horizontally and 2 vertically, and the first living entity
        // returned is grabbed.
        for (Entity e : player.getNearbyEntities(3.0, 2.0, 3.0)) {
            if (e instanceof LivingEntity le && le != player) {
                foundTarget = le;
                break;
            }
        }

        if (foundTarget == null) {
            player.sendMessage(Component.text("❌ No target in range to grab!", NamedTextColor.RED));
            return;
        }

        final LivingEntity target = foundTarget;
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_IRON_GOLEM_ATTACK, 1.2f, 0.6f);
        player.sendMessage(Component.text("🔨 GRAB AND DUNK!", NamedTextColor.GOLD, TextDecoration.BOLD));

        // Lift player and target up for 10 ticks, then strike
        new BukkitRunnable() {
            // The task runs every tick from the start. The first ten runs lift both the player and
            // the target at 0.4 and leave dust; the eleventh run strikes. The strike branch also
            // runs as soon as either of them is dead, so the dunk then lands early, and cancel
            // makes sure it lands only once.
            int ticks = 0;
            @Override
            public void run() {
                if (ticks < 10 && !player.isDead() && !target.isDead()) {
                    player.setVelocity(new Vector(0, 0.4, 0));
                    target.setVelocity(new Vector(0, 0.4, 0));
                    Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.5f);
                    player.getWorld().spawnParticle(Particle.DUST, player.getLocation(), 5, 0.2, 0.2, 0.2, 0, dust);
                    ticks++;
                } else {
                    // Impact: damage and slow the target
                    Location landLoc = player.getLocation();
                    landLoc.getWorld().playSound(landLoc, Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 0.8f);
                    target.damage(14, player);
                    // Slowness lasts 60 ticks at amplifier 2, with its particles hidden and its
                    // icon shown.
                    target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 60, 2, false, false, true));

                    // Trigger wind burst upward effect
                    Vector upward = player.getVelocity().setY(0.75);
                    player.setVelocity(upward);

                    player.sendMessage(Component.text("⚡ Dunk complete! Windburst window open!", NamedTextColor.GREEN));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    // 2. Voiding Tendency (Costs 40% gauge)
    private void executeVoidingTendency(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.40f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Voiding Tendency!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Voiding Tendency");
            return;
        }

        Location origin = player.getLocation();
        player.getWorld().playSound(origin, Sound.ENTITY_ENDERMAN_TELEPORT, 1.0f, 0.5f);
        player.sendMessage(Component.text("🌌 VOIDING TENDENCY!", NamedTextColor.DARK_PURPLE, TextDecoration.BOLD));

        for (Entity entity : origin.getWorld().getNearbyEntities(origin, 6, 4, 6)) {
            // Each target gets a velocity pointing at the cast point with length 1.5 and Y
            // replaced by 1.2, so near and far targets are thrown at the same speed.
            if (entity instanceof LivingEntity target && !entity.equals(player)) {
                // Pull them toward you and pull upward high up
                target.setVelocity(origin.toVector().subtract(target.getLocation().toVector())
                        .normalize().multiply(1.5).setY(1.2));
                target.damage(12, player);
                target.addPotionEffect(new PotionEffect(PotionEffectType.SLOWNESS, 80, 2));
            }
        }
    }

    // 3. Earth Shattering Strike (Costs 30% gauge)
    private void executeEarthShatteringStrike(Player player, AuraProfile profile) {
        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("⚠️ Not enough Aura Gauge for Earth Shattering Strike!", NamedTextColor.RED));
            cooldowns.get(player.getUniqueId()).remove("Earth Shattering Strike");
            return;
        }

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ZOMBIE_ATTACK_WOODEN_DOOR, 1.5f, 0.4f);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.8f, 0.5f);
        player.sendMessage(Component.text("💥 EARTH SHATTERING STRIKE!", NamedTextColor.RED, TextDecoration.BOLD));

        // Widening ground shockwave travelling forward
        Location startLoc = player.getLocation();
        // Y is zeroed before normalizing, so the wave runs flat along the facing direction; right
        // is that direction turned a quarter turn, e.g. dir (1,0,0) gives right (0,0,1).
        Vector dir = startLoc.getDirection().setY(0).normalize();
        Vector right = new Vector(-dir.getZ(), 0, dir.getX()).normalize();
        // A new set is made for each cast and captured by the task, so an entity takes at most one
        // hit per wave.
        Set<UUID> hitEntities = new HashSet<>();

        new BukkitRunnable() {
            int steps = 0;
            @Override
            public void run() {
                // steps is raised before use, so the first centre is 1 block ahead and the last is
                // 22 blocks ahead; the 23rd run cancels.
                steps++;
                if (steps > 22) { cancel(); return; } // 22 block travel radius

                Location centerLoc = startLoc.clone().add(dir.clone().multiply(steps));

                // Stop the wave at a wall two blocks high
                if (centerLoc.getBlock().getType().isSolid() && centerLoc.clone().add(0, 1, 0).getBlock().getType().isSolid()) {
                    cancel();
                    return;
                }

                // Half-width of the band: 1.15 at step 1, 4.3 at step 10 and 8.5 at step 22.
                double currentWidth = 0.8 + (steps * 0.35); // The shockwave expands outwards as it travels away
                if (steps % 3 == 0) {
                    centerLoc.getWorld().playSound(centerLoc, Sound.BLOCK_ROOTED_DIRT_BREAK, 1.2f, 0.5f);
                }

                // Places particles every 0.6 blocks across the band; at step 1 the offsets are
                // -1.15, -0.55, 0.05 and 0.65.
                for (double offset = -currentWidth; offset <= currentWidth; offset += 0.6) {
                    Location pLoc = centerLoc.clone().add(right.clone().multiply(offset));
                    // The height follows the player's current Y on each tick, not the Y at cast
                    // time.
                    pLoc.setY(player.getLocation().getY() + 0.1); // Swept along ground line
                    pLoc.getWorld().spawnParticle(Particle.FLAME, pLoc, 2, 0.2, 0.05, 0.2, 0.02);
                    Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.8f);
                    pLoc.getWorld().spawnParticle(Particle.DUST, pLoc, 2, 0.2, 0.2, 0.2, 0, dust);
                }

                // Damage and knock back each entity only once
                for (Entity e : centerLoc.getWorld().getNearbyEntities(centerLoc, currentWidth, 2.5, currentWidth)) {
                    if (e instanceof LivingEntity target && target != player && !hitEntities.contains(target.getUniqueId())) {
                        hitEntities.add(target.getUniqueId());
                        target.damage(18, player); // 18 base damage
                        Vector kb = dir.clone().multiply(1.5).setY(0.6);
                        target.setVelocity(kb);
                    }
                }
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }
}
