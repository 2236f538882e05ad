// Stand-in for Paper's server: its console, one player action a line, printing what happens.
package com.example.standin;

import java.util.Arrays;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.potion.PotionEffect;

/**
 * join name [x y z] | mob name x y z [max health] | give player MATERIAL [namespace:key=value]... |
 * wear player MATERIAL [ENCHANTMENT=level] | look name yaw pitch | tp name x y z | block x y z MATERIAL |
 * sneak, unsneak, jump, rightclick, leftclick, swap, shoot player | attack player target |
 * command player command line | tick [n] | status name. Blank lines and lines from # on are skipped.
 */
public class Console {
    private final StandinServer server;

    public Console(StandinServer server) {
        this.server = server;
    }

    /**
     * Unlike Paper's console, which runs server commands, each line here is a scripted player
     * action. A line that fails is caught and printed as "cannot do that", and the arena tests'
     * after-each check looks for that text in the output.
     */
    public void run(String line) {
        line = line.strip();
        if (line.isEmpty() || line.startsWith("#")) return;
        server.out.println("> " + line);
        try {
            perform(line.split("\\s+"), line);
        } catch (RuntimeException | ReflectiveOperationException e) {
            server.out.println("cannot do that: " + e);
        }
    }

    private void perform(String[] a, String line) throws ReflectiveOperationException {
        StandinWorld world = server.world;
        switch (a[0]) {
            case "join" -> server.join(a[1], a.length > 4 ? at(a, 2) : new Location(world, 0, 0, 0));
            case "mob" -> world.spawnMob(a[1], at(a, 2), a.length > 5 ? Double.parseDouble(a[5]) : 20);
            case "give" -> player(a[1]).getInventory().setItemInMainHand(item(a));
            case "wear" -> player(a[1]).wear(armor(a));
            case "look" -> entity(a[1]).look(Float.parseFloat(a[2]), Float.parseFloat(a[3]));
            case "tp" -> {
                StandinEntity e = entity(a[1]);
                Location to = at(a, 2);
                e.teleport(new Location(world, to.getX(), to.getY(), to.getZ(), e.location.getYaw(), e.location.getPitch()));
            }
            case "block" -> world.setBlock(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Material.valueOf(a[4]));
            case "sneak" -> player(a[1]).setSneaking(true);
            case "unsneak" -> player(a[1]).setSneaking(false);
            case "jump" -> player(a[1]).jump();
            case "rightclick" -> player(a[1]).click(Action.RIGHT_CLICK_AIR);
            case "leftclick" -> player(a[1]).click(Action.LEFT_CLICK_AIR);
            case "swap" -> player(a[1]).swapHands();
            case "shoot" -> player(a[1]).shoot();
            case "attack" -> player(a[1]).attack(entity(a[2]));
            // Only the text after the player's name is dispatched, with no leading slash, and the
            // named player is the sender rather than the console.
            case "command" -> server.dispatchCommand(player(a[1]), line.split("\\s+", 3)[2]);
            case "tick" -> server.tick(a.length > 1 ? Integer.parseInt(a[1]) : 1);
            case "status" -> status(entity(a[1]));
            default -> server.out.println("unknown action: " + a[0]);
        }
    }

    private Location at(String[] a, int from) {
        return new Location(server.world, Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]), Double.parseDouble(a[from + 2]));
    }

    private StandinLiving entity(String name) {
        StandinLiving e = server.world.named(name);
        if (e == null) throw new IllegalArgumentException("no one is called " + name);
        return e;
    }

    private StandinPlayer player(String name) {
        if (entity(name) instanceof StandinPlayer p) return p;
        throw new IllegalArgumentException(name + " is not a player");
    }

    /** An item whose data container holds each namespace:key=value as a string. */
    private ItemStack item(String[] a) {
        ItemStack item = new ItemStack(Material.valueOf(a[2]));
        if (a.length > 3) {
            ItemMeta meta = item.getItemMeta();
            for (int i = 3; i < a.length; i++) {
                String[] kv = a[i].split("=", 2);
                meta.getPersistentDataContainer().set(NamespacedKey.fromString(kv[0]), PersistentDataType.STRING, kv[1]);
            }
            item.setItemMeta(meta);
        }
        server.out.println(a[1] + " holds " + item);
        return item;
    }

    private ItemStack armor(String[] a) throws ReflectiveOperationException {
        ItemStack item = new ItemStack(Material.valueOf(a[2]));
        if (a.length > 3) {
            String[] kv = a[3].split("=", 2);
            item.addUnsafeEnchantment((Enchantment) Enchantment.class.getField(kv[0]).get(null), Integer.parseInt(kv[1]));
        }
        server.out.println(a[1] + " wears " + String.join(" ", Arrays.copyOfRange(a, 2, a.length)));
        return item;
    }

    private void status(StandinEntity e) {
        StringBuilder s = new StringBuilder(e.getName()).append(':');
        if (e instanceof StandinLiving l) s.append(String.format(" health %.1f/%.1f,", l.health, l.getMaxHealth()));
        s.append(String.format(" at %s yaw %.0f pitch %.0f, velocity %s, %s%s", e.location, e.location.getYaw(),
                e.location.getPitch(), e.velocity, e.onGround ? "on ground" : "in the air", e.dead ? ", dead" : ""));
        if (e.fireTicks > 0) s.append(", burning ").append(e.fireTicks).append(" ticks");
        if (e instanceof StandinLiving l) {
            s.append("\n  effects:");
            for (PotionEffect effect : l.effects.values()) {
                s.append(String.format(" %s %d (%d ticks)", effect.getType().getKey().getKey(), effect.getAmplifier() + 1, effect.getDuration()));
            }
        }
        if (e instanceof StandinPlayer p) {
            s.append("\n  holding: ").append(p.getInventory().getItemInMainHand()).append(p.isSneaking() ? ", sneaking" : "");
        }
        s.append("\n  data: ").append(e.getPersistentDataContainer());
        s.append("\n  particles in the world: ").append(server.world.particles);
        s.append("\n  sounds in the world: ").append(server.world.sounds);
        server.out.println(s);
    }
}
