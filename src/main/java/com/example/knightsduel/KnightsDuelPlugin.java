/*
 * Plugin entry point: onEnable builds one instance of each listener and registers them in the
 * array's order, points both commands at onCommand, and starts a repeating task. That task reads
 * each online player's AuraProfile and passes the aura colour to the axe or sword listener
 * instance that was registered. onCommand sends /aura to setAura and everything else to duel. The
 * duels map holds each pairing in both directions, so isInDuel needs a single lookup and /duel end
 * can clear both sides.
 */
package com.example.knightsduel;

import com.example.knightsduel.weapons.CustomWandListener;
import com.example.knightsduel.weapons.DaggerAuraListener;
import com.example.knightsduel.weapons.ElementalistAuraListener;
import com.example.knightsduel.weapons.FreestyleAuraListener;
import com.example.knightsduel.weapons.GreatswordAuraListener;
import com.example.knightsduel.weapons.HeavyLancer;
import com.example.knightsduel.weapons.MageAuraListener;
import com.example.knightsduel.weapons.ThunderingAura;
import com.example.knightsduel.weapons.VikingAxeaura;
import com.example.knightsduel.weapons.WarlockAuraListener;
import com.example.knightsduel.weapons.WarriorAura;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Registers every listener, binds /aura and /duel, and draws the feet trail of the axe and sword
 * auras. Duels live in memory only: each duelist is mapped to the opponent.
 */
public class KnightsDuelPlugin extends JavaPlugin {

    /**
     * A pairing is always stored as two mirrored entries, A→B and B→A; duel() adds and removes
     * both, so either duelist's id finds the opponent.
     */
    private final Map<UUID, UUID> duels = new HashMap<>();

    @Override
    public void onEnable() {
        // The axe and sword listeners are kept in locals because the trail task below must call
        // the same instances that are registered.
        AxeAura axeAura = new AxeAura(this);
        SwordAura swordAura = new SwordAura(this);
        // DodgeMechanic comes first: on the same sneak + jump, a bow's backstep then sets the final velocity.
        // WeaponAbilityTemplate comes before CrossbowAura and GunnerAura: it answers every crossbow holder,
        // so a Marksman's or Gunner's own title then comes last.
        Listener[] listeners = {
                new DodgeMechanic(this), new AuraBow(this), axeAura, new WeaponAbilityTemplate(this),
                new CrossbowAura(this), new ElvenBow(this), new GunnerAura(this), new MaceAura(this),
                new SpearAbilities(this), swordAura, new TridentAura(this), new CustomWandListener(this), new DaggerAuraListener(this),
                new ElementalistAuraListener(this), new FreestyleAuraListener(this), new GreatswordAuraListener(this),
                new HeavyLancer(this), new MageAuraListener(this), new ThunderingAura(this), new VikingAxeaura(this),
                new WarlockAuraListener(this), new WarriorAura(this)
        };
        for (Listener listener : listeners) {
            getServer().getPluginManager().registerEvents(listener, this);
        }
        // Both commands must be declared in plugin.yml; otherwise getCommand returns null and
        // enabling fails with a NullPointerException.
        getCommand("aura").setExecutor(this);
        getCommand("duel").setExecutor(this);

        // Every 2 ticks, a trail at the feet of each axe or sword aura player, in the aura's colour.
        new BukkitRunnable() {
            @Override
            public void run() {
                // Each run makes a new AuraProfile per player, which only wraps that player's data
                // container, so a type change from /aura shows on the next run.
                for (Player player : getServer().getOnlinePlayers()) {
                    AuraProfile profile = new AuraProfile(player);
                    if (profile.getAuraType() == AuraProfile.AuraType.AXEAURA) {
                        // getAuraColor reads the same stored type, so this branch gets orange from
                        // AXEAURA and the sword branch gets aqua from SWORD_AURA.
                        axeAura.spawnAxeParticleTrail(player, profile.getAuraColor());
                    } else if (profile.getAuraType() == AuraProfile.AuraType.SWORD_AURA) {
                        swordAura.spawnSwordParticleTrail(player, profile.getAuraColor());
                    }
                }
            }
        }.runTaskTimer(this, 0L, 2L);
    }

    /**
     * Thanks to the mirrored entries, this is true for both the challenger and the challenged.
     */
    public boolean isInDuel(Player player) {
        return duels.containsKey(player.getUniqueId());
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The pattern binds player only for senders that are players; the console and other
        // senders get the refusal.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(Component.text("❌ Only players can use this command!", NamedTextColor.RED));
        } else if (command.getName().equalsIgnoreCase("aura")) {
            setAura(player, args);
        } else {
            // Any command other than aura lands here, because aura and duel are the only two
            // commands bound to this executor.
            duel(player, args);
        }
        // Always returning true stops Bukkit from also printing the plugin.yml usage text, since
        // each path sends its own message.
        return true;
    }

    /** /aura <type> <level>: sets both and fills the gauge. */
    private void setAura(Player player, String[] args) {
        if (args.length != 2) {
            player.sendMessage(Component.text("Usage: /aura <type> <level>", NamedTextColor.RED));
            return;
        }
        // NumberFormatException extends IllegalArgumentException, so its catch must come first or
        // a bad level would be reported as an unknown type. The type is parsed first, so if both
        // arguments are bad the message names the type.
        try {
            // Locale.ROOT makes the upper-casing locale-independent, so "mage" becomes MAGE on any
            // server.
            AuraProfile.AuraType type = AuraProfile.AuraType.valueOf(args[0].toUpperCase(Locale.ROOT));
            int level = Integer.parseInt(args[1]);
            // Both arguments are parsed before anything is written, so a bad argument leaves the
            // old type, level and gauge untouched.
            AuraProfile profile = new AuraProfile(player);
            profile.setAuraType(type);
            profile.setLevel(level);
            profile.setGauge(1.0f);
            player.sendMessage(Component.text("✨ Aura set to " + type + " at level " + level + ". Gauge filled!", NamedTextColor.GREEN));
        } catch (NumberFormatException e) {
            player.sendMessage(Component.text("❌ The level must be a whole number!", NamedTextColor.RED));
        } catch (IllegalArgumentException e) {
            player.sendMessage(Component.text("❌ Unknown aura type: " + args[0], NamedTextColor.RED));
        }
    }

    /** /duel <player> puts both in a duel; /duel end takes the sender and the opponent out. */
    private void duel(Player player, String[] args) {
        // Exactly one argument: either "end" or a player name.
        if (args.length != 1) {
            player.sendMessage(Component.text("Usage: /duel <player> | /duel end", NamedTextColor.RED));
            return;
        }
        // "end" is checked before any name lookup, so this word always ends a duel and is never
        // taken as a player name.
        if (args[0].equalsIgnoreCase("end")) {
            // remove returns the opponent's id, or null when the sender has no entry.
            UUID opponentId = duels.remove(player.getUniqueId());
            if (opponentId == null) {
                player.sendMessage(Component.text("❌ You are not in a duel!", NamedTextColor.RED));
                return;
            }
            // The two-argument remove deletes the opponent's entry only while it still points back
            // at this sender, so another pairing is never cut.
            duels.remove(opponentId, player.getUniqueId());
            Component over = Component.text("🏳️ The duel is over.", NamedTextColor.YELLOW);
            player.sendMessage(over);
            // getPlayer returns null when the opponent is offline; the map entries are cleared
            // either way.
            Player opponent = getServer().getPlayer(opponentId);
            if (opponent != null) opponent.sendMessage(over);
            return;
        }
        // getPlayerExact needs the full name and does no prefix matching.
        Player target = getServer().getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(Component.text("❌ Player not found: " + args[0], NamedTextColor.RED));
            return;
        }
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(Component.text("❌ You can't duel yourself!", NamedTextColor.RED));
            return;
        }
        // The sender is checked first, so when both are busy the message is about the sender.
        if (isInDuel(player) || isInDuel(target)) {
            String who = isInDuel(player) ? "You are" : target.getName() + " is";
            player.sendMessage(Component.text("❌ " + who + " already in a duel!", NamedTextColor.RED));
            return;
        }
        // Both directions are written, keeping the invariant isInDuel depends on.
        duels.put(player.getUniqueId(), target.getUniqueId());
        duels.put(target.getUniqueId(), player.getUniqueId());
        Component start = Component.text("⚔️ Duel started: " + player.getName() + " vs " + target.getName() + "!",
                NamedTextColor.GOLD, TextDecoration.BOLD);
        player.sendMessage(start);
        target.sendMessage(start);
    }
}
