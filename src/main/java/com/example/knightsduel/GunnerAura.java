/*
 * Gives players whose aura type is GUNNER and whose level is 7 or higher three crossbow abilities,
 * handled by two event listeners. Sneak plus right-click with a crossbow in the main hand moves a
 * per-player index through spellNames. The swap-hands key runs whichever ability that index
 * selects. Every ability reads and stamps the same per-player timestamp in gunnerCooldowns, then
 * spends part of the aura gauge through AuraProfile before it damages nearby living entities. The
 * third ability also schedules a delayed blast on the plugin's scheduler.
 */
package com.example.knightsduel;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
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
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class GunnerAura implements Listener {

    private final KnightsDuelPlugin plugin;

    // Tracker maps for execution system
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * Stores the millisecond time of the last accepted cast of any ability, and each ability
     * compares the elapsed time with its own length. Example: after Point-Blank Overload at time
     * t, Recoil Dash is allowed from t+2500, Scattergun Blast from t+3000 and Point-Blank Overload
     * again from t+5000.
     */
    private final Map<UUID, Long> gunnerCooldowns = new HashMap<>(); // One shared cooldown per player
    /**
     * The order here must match the case numbers in executeSelectedSpell, and the array length
     * sets where cycleSpell wraps.
     */
    private final String[] spellNames = {"Scattergun Blast", "Recoil Dash", "Point-Blank Overload"};

    public GunnerAura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Falls back to orange when the profile gives no colour, so the DustOptions built from it
     * always get a colour.
     */
    private Color getSafeAuraColor(AuraProfile profile) {
        Color color = profile.getAuraColor();
        return color != null ? color : Color.ORANGE;
    }

    // === SPELL SELECTION CYCLE ===
    public void cycleSpell(Player player) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);
        // Advances before showing the title: from the default 0 the first cycle selects 1, and 2
        // wraps back to 0.
        index = (index + 1) % spellNames.length;
        selectedSpellIndex.put(uuid, index);

        String spellName = spellNames[index];
        player.showTitle(Title.title(
                Component.empty(),
                Component.text("🎯 Selected Gunner Ability: " + spellName, NamedTextColor.GOLD)
        ));
        player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 0.8f, 1.4f);
    }

    public void executeSelectedSpell(Player player, AuraProfile profile) {
        UUID uuid = player.getUniqueId();
        int index = selectedSpellIndex.getOrDefault(uuid, 0);

        // An index outside 0 to 2 matches no case and does nothing; cycleSpell only ever stores
        // values in that range.
        switch (index) {
            case 0 -> triggerScattergunBlast(player, profile);
            case 1 -> triggerRecoilDash(player, profile);
            case 2 -> triggerPointBlankOverload(player, profile);
        }
    }

    // === KEYBIND MANAGEMENT ===
    @EventHandler
    public void onWeaponInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        // Any material whose name contains CROSSBOW passes, and a fresh AuraProfile is built for
        // each event; only GUNNER profiles continue.
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.GUNNER) return;

        // Shift + Right Click = Cycle Spell
        if (player.isSneaking() && (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK)) {
            // The event is cancelled before the hand check, so the off-hand copy of the click is
            // also cancelled, but only the main-hand copy cycles, and one click advances the
            // selection once.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (profile.getLevel() >= 7) {
                cycleSpell(player);
            } else {
                player.sendMessage(Component.text("❌ You need Aura Level 7 to unlock weapon abilities!", NamedTextColor.RED));
            }
        }
    }

    // Swap Hand (F Key) = Execute Spell
    @EventHandler
    public void onAbilityTrigger(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (!mainHand.getType().name().contains("CROSSBOW")) return;

        AuraProfile profile = new AuraProfile(player);
        if (profile.getAuraType() != AuraProfile.AuraType.GUNNER) return;

        // The swap is cancelled for every GUNNER holding a crossbow, even below level 7, so the
        // items never change hands here.
        event.setCancelled(true);
        if (profile.getLevel() >= 7) {
            executeSelectedSpell(player, profile);
        } else {
            player.sendMessage(Component.text("❌ You need Aura Level 7 to use weapon abilities!", NamedTextColor.RED));
        }
    }

    // === ABILITIES ===

    // 1. Scattergun Blast (Costs 35% gauge, short range, cone blast)
    private void triggerScattergunBlast(Player player, AuraProfile profile) {
        long now = System.currentTimeMillis();
        long lastUse = gunnerCooldowns.getOrDefault(player.getUniqueId(), 0L);
        // The cooldown is checked before the gauge, and the timestamp is written only after
        // consumeGauge accepts the cost, so a refused cast leaves the timer untouched.
        if (now - lastUse < 3000) { // 3 seconds cooldown
            player.sendMessage(Component.text("⏳ Scattergun Blast on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.35f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 35%.", NamedTextColor.RED));
            return;
        }

        gunnerCooldowns.put(player.getUniqueId(), now);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.6f, 1.4f);
        player.sendMessage(Component.text("💥 Scattergun Blast fired!", NamedTextColor.GOLD));

        // Blast Particles cone front
        Location start = player.getEyeLocation();
        Vector dir = start.getDirection().normalize();
        Particle.DustOptions dust = new Particle.DustOptions(getSafeAuraColor(profile), 1.5f);
        // Draws seven dust puffs, from 1 to 4 blocks ahead of the eyes in half-block steps, plus
        // one explosion effect 2 blocks out.
        for (double d = 1.0; d <= 4.0; d += 0.5) {
            Location point = start.clone().add(dir.clone().multiply(d));
            player.getWorld().spawnParticle(Particle.DUST, point, 8, 0.6, 0.6, 0.6, 0.0, dust);
        }
        player.getWorld().spawnParticle(Particle.EXPLOSION, start.clone().add(dir.clone().multiply(2.0)), 1);

        // Damage Logic (entities within 4 blocks and 60 degrees of the aim, 10 damage)
        for (Entity e : player.getNearbyEntities(4, 4, 4)) {
            if (e instanceof LivingEntity target && target != player) {
                Vector toTarget = target.getLocation().toVector().subtract(player.getLocation().toVector());
                if (dir.angle(toTarget) < Math.PI / 3) {
                    target.damage(10, player);
                    // normalize changes toTarget in place after the angle has been read; the push
                    // keeps its direction at strength 1.2 while Y is replaced by a fixed 0.4 lift.
                    Vector kb = toTarget.normalize().multiply(1.2);
                    kb.setY(0.4);
                    target.setVelocity(kb);
                }
            }
        }
    }

    // 2. Recoil Dash (Costs 30% gauge, burst backwards and hit nearby enemies)
    private void triggerRecoilDash(Player player, AuraProfile profile) {
        long now = System.currentTimeMillis();
        long lastUse = gunnerCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastUse < 2500) {
            player.sendMessage(Component.text("⏳ Recoil Dash on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.30f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 30%.", NamedTextColor.RED));
            return;
        }

        gunnerCooldowns.put(player.getUniqueId(), now);
        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_FIREWORK_ROCKET_BLAST, 1.2f, 0.8f);
        player.sendMessage(Component.text("💨 Recoil Dash executed!", NamedTextColor.YELLOW));

        // 1. Recoil knockback (movement backwards)
        Vector backward = player.getLocation().getDirection().normalize().multiply(-1.8);
        backward.setY(0.45);
        player.setVelocity(backward);

        // 2. Hit nearby enemies and push them forward
        Location start = player.getEyeLocation();
        Vector dir = start.getDirection().normalize();
        player.getWorld().spawnParticle(Particle.CAMPFIRE_SIGNAL_SMOKE, start, 15, 0.3, 0.3, 0.3, 0.05);

        // There is no facing test here: every living entity in the 3.5 block box takes 7 damage
        // and is pushed along the player's aim at 0.8 with a 0.3 lift.
        for (Entity e : player.getNearbyEntities(3.5, 3.5, 3.5)) {
            if (e instanceof LivingEntity target && target != player) {
                target.damage(7, player); // Dash collision hit
                Vector forwardKb = dir.clone().multiply(0.8);
                forwardKb.setY(0.3);
                target.setVelocity(forwardKb);
            }
        }
    }

    // 3. Point-Blank Overload (Costs 40% gauge, charges shot dealing high damage)
    private void triggerPointBlankOverload(Player player, AuraProfile profile) {
        long now = System.currentTimeMillis();
        long lastUse = gunnerCooldowns.getOrDefault(player.getUniqueId(), 0L);
        if (now - lastUse < 5000) {
            player.sendMessage(Component.text("⏳ Point-Blank Overload on cooldown!", NamedTextColor.RED));
            return;
        }

        if (!profile.consumeGauge(0.40f)) {
            player.sendMessage(Component.text("❌ Aura Gauge empty! Requires 40%.", NamedTextColor.RED));
            return;
        }

        // The cooldown and the gauge are committed before the target search, so the no-target
        // return below leaves both spent.
        gunnerCooldowns.put(player.getUniqueId(), now);

        // Find target in close range
        LivingEntity targetHit = null;
        // Takes the first living entity the box query returns, which is not necessarily the
        // nearest one.
        for (Entity e : player.getNearbyEntities(2.5, 2.5, 2.5)) {
            if (e instanceof LivingEntity living && living != player) {
                targetHit = living;
                break;
            }
        }

        if (targetHit == null) {
            player.sendMessage(Component.text("❌ No target within range for Point-Blank Overload!", NamedTextColor.RED));
            return;
        }

        player.getWorld().playSound(player.getLocation(), Sound.ENTITY_ENDER_DRAGON_SHOOT, 1.0f, 0.5f);
        player.sendMessage(Component.text("🔥 Point-Blank Overload engaged!", NamedTextColor.RED));

        // High instant impact damage
        LivingEntity finalTarget = targetHit;
        finalTarget.damage(8, player); // Initial hit instant
        finalTarget.getWorld().spawnParticle(Particle.CRIT, finalTarget.getLocation().add(0, 1, 0), 20, 0.3, 0.5, 0.3, 0.2);

        // Lingering overload burst effect delayed
        new BukkitRunnable() {
            @Override
            public void run() {
                // Runs 20 ticks after the cast and is skipped if the target has died by then. The
                // explosion has power 2, no fire and no block breaking, and is credited to the
                // player. The 12 extra damage makes 20 in total with the first hit, not counting
                // the explosion.
                if (!finalTarget.isDead()) {
                    finalTarget.getWorld().playSound(finalTarget.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 1.0f, 1.0f);
                    finalTarget.getWorld().createExplosion(finalTarget.getLocation(), 2.0f, false, false, player);
                    finalTarget.damage(12, player); // Trigger larger overload blast
                }
            }
        }.runTaskLater(plugin, 20L);
    }
}
