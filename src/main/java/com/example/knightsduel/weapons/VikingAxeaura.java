/*
 * Gives players whose AuraProfile reports a VIKING aura three spells while they hold any item
 * whose material name ends in "_AXE". Sneak plus right-click cycles a per-player spell index, but
 * only at aura level 7 or higher. The swap-hand key casts the selected spell after a shared
 * 3-second cooldown check and a 10% gauge charge. Selection and cooldown live only in this
 * listener's two UUID-keyed maps, and a player who never cycled casts the first spell.
 */
package com.example.knightsduel.weapons;

import com.example.knightsduel.AuraProfile;
import com.example.knightsduel.KnightsDuelPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Color;
import org.bukkit.Particle;
import org.bukkit.Sound;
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

public class VikingAxeaura implements Listener {

    private final KnightsDuelPlugin plugin;

    /**
     * Per-player index into SPELL_NAMES. A missing entry is read as 0.
     */
    private final Map<UUID, Integer> selectedSpellIndex = new HashMap<>();
    /**
     * Epoch-millisecond time at which the player may cast again. There is one entry per player,
     * shared by all three spells.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    /**
     * Array order is the cycling order, and each name must match a case label in executeSpell
     * exactly, since the switch there has no default.
     */
    private static final String[] SPELL_NAMES = { "Bloodbound Ward", "Strength of the Titan", "Strike of UndGuard" };

    public VikingAxeaura(KnightsDuelPlugin plugin) {
        this.plugin = plugin;
    }

    private boolean isAxe(ItemStack item) {
        // For example, DIAMOND_AXE passes, while null, air or AXE_HANDLE-style names without the
        // suffix fail.
        return item != null && !item.getType().isAir() && item.getType().name().endsWith("_AXE");
    }

    /** Cycles spell selection */
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(main) || profile.getAuraType() != AuraProfile.AuraType.VIKING) return;

        if ((event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) && player.isSneaking()) {
            // Cancelling comes before the hand check, so both the main-hand and off-hand interact
            // events are cancelled. Only the main-hand one advances the selection, so a single
            // click moves one step.
            event.setCancelled(true);
            if (event.getHand() != EquipmentSlot.HAND) return;
            if (profile.getLevel() >= 7) {
                int index = selectedSpellIndex.getOrDefault(player.getUniqueId(), 0);
                // The index wraps with the modulo, so with three names index 2 goes back to 0.
                int next = (index + 1) % SPELL_NAMES.length;
                selectedSpellIndex.put(player.getUniqueId(), next);
                player.sendMessage("§e[Viking Aura] Selected Spell: §a" + SPELL_NAMES[next]);
            } else {
                player.sendMessage("§cYour aura level must be at least 7 to cycle spells!");
            }
        }
    }

    /** Activates selected spell using F */
    @EventHandler
    public void onSwapHand(PlayerSwapHandItemsEvent event) {
        Player player = event.getPlayer();
        ItemStack main = player.getInventory().getItemInMainHand();
        AuraProfile profile = new AuraProfile(player);

        if (!isAxe(main) || profile.getAuraType() != AuraProfile.AuraType.VIKING) return;
        // The swap is cancelled for every VIKING axe holder, even when the cooldown or gauge check
        // below then refuses the cast.
        event.setCancelled(true);

        int index = selectedSpellIndex.getOrDefault(player.getUniqueId(), 0);
        String spell = SPELL_NAMES[index];

        // Cooldown
        if (cooldowns.getOrDefault(player.getUniqueId(), 0L) > System.currentTimeMillis()) {
            // The stored value is an end time, so "later than now" means still cooling down.
            player.sendMessage("§cThis aura is on cooldown!");
            return;
        }

        // Consume 10% aura
        if (!profile.consumeGauge(0.1f)) {
            player.sendMessage("§cNot enough Aura! (Requires 10%)");
            return;
        }

        executeSpell(player, spell, profile);
        // Cooldown starts only after a cast. For example, a cast at time t allows the next one
        // from t + 3000 ms.
        cooldowns.put(player.getUniqueId(), System.currentTimeMillis() + 3000);
    }

    private void executeSpell(Player player, String spell, AuraProfile profile) {
        switch (spell) {
            case "Bloodbound Ward" -> {
                // 30 maroon dust particles are spread up to 1 block on each axis around a point 1
                // block above the feet.
                player.getWorld().spawnParticle(Particle.DUST, player.getLocation().add(0, 1, 0), 30, 1, 1, 1, new Particle.DustOptions(Color.MAROON, 1.5f));
                // 100 ticks is 5 seconds at 20 ticks per second. Amplifier 1 is Resistance II.
                player.addPotionEffect(new PotionEffect(PotionEffectType.RESISTANCE, 100, 1));
                player.sendMessage("§4Bloodbound Ward activated!");
            }
            case "Strength of the Titan" -> {
                // setY(3) replaces the doubled look vector's vertical part, so the launch is
                // steeply upward whatever the pitch.
                player.setVelocity(player.getLocation().getDirection().multiply(2).setY(3));
                // 300 ticks is 15 seconds. Amplifier 2 is Strength III.
                player.addPotionEffect(new PotionEffect(PotionEffectType.STRENGTH, 300, 2));
                player.getWorld().playSound(player.getLocation(), Sound.ENTITY_GENERIC_EXPLODE, 0.5f, 1);
                player.sendMessage("§6Strength of the Titan unleashed!");
            }
            case "Strike of UndGuard" -> {
                // Runs at once and then every 5 ticks. Each run rereads the player's current
                // location, so the strike follows the player.
                new BukkitRunnable() {
                    int step = 0;
                    @Override
                    public void run() {
                        // Because of the post-increment, runs one to six compare 0 through 5 and
                        // go on, while the seventh compares 6 and cancels. That gives six damaging
                        // runs, with particles 1 to 6 blocks ahead.
                        if (step++ > 5) {
                            cancel();
                            return;
                        }
                        player.getWorld().spawnParticle(Particle.SWEEP_ATTACK, player.getLocation().add(player.getLocation().getDirection().multiply(step)), 5);
                        for (LivingEntity e : player.getWorld().getLivingEntities()) {
                            // A squared distance under 25 means within 5 blocks. Every living
                            // entity in the world is scanned on each run.
                            if (e != player && e.getLocation().distanceSquared(player.getLocation()) < 25) {
                                e.damage(10, player);
                            }
                        }
                    }
                }.runTaskTimer(plugin, 0, 5);
                // Sent right away, while the six runs are still to come.
                player.sendMessage("§bStrike of UndGuard executed!");
            }
        }
    }
}
