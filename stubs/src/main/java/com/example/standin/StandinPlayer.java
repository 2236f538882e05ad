// Stand-in for Paper's server: a player, with the actions the console and tests drive.
package com.example.standin;

import java.util.ArrayList;
import java.util.List;

import com.destroystokyo.paper.event.player.PlayerJumpEvent;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityShootBowEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerSwapHandItemsEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayer extends StandinLiving implements Player {
    private static final List<String> ARMOR_SLOTS = List.of("_BOOTS", "_LEGGINGS", "_CHESTPLATE", "_HELMET");
    /** What the player was told: messages and titles, as plain text. */
    public final List<String> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory();
    private boolean sneaking;

    StandinPlayer(StandinWorld world, String name, Location location) {
        super(world, name, location, 20);
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public boolean isOnline() {
        // Always true here; on Paper this turns false once the player has left the server.
        return true;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        // Paper plays the sound to this player alone, but here it only adds one to the world's
        // sound tally, the same count that sounds from any other source feed.
        world.playSound(location, sound, volume, pitch);
    }

    @Override
    public void sendMessage(String message) {
        // Paper sends the text to the client; this stub instead strips each section sign together
        // with the character after it, records the rest in messages and prints it.
        tell(message.replaceAll("§.", ""));
    }

    @Override
    public void sendMessage(Component message) {
        tell(plain(message));
    }

    @Override
    public void showTitle(Title title) {
        String main = plain(title.title());
        String sub = plain(title.subtitle());
        // Nothing is shown on any screen; the title is only recorded as text, with the subtitle
        // joined after a slash when both parts are present.
        tell("title: " + (main.isEmpty() ? sub : sub.isEmpty() ? main : main + " / " + sub));
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    private void tell(String text) {
        messages.add(text);
        print("[" + getName() + "] " + text);
    }

    public void setSneaking(boolean sneak) {
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(this, sneak);
        world.server.callEvent(event);
        if (!event.isCancelled()) sneaking = sneak;
    }

    /** Jumps off the ground; handlers may change the jump's velocity or cancel it. */
    public void jump() {
        if (!onGround) return;
        velocity.setY(0.42);
        onGround = false;
        PlayerJumpEvent event = new PlayerJumpEvent(this);
        world.server.callEvent(event);
        if (event.isCancelled()) {
            velocity.setY(0);
            onGround = true;
        }
    }

    /** A click with the main hand in the air. */
    public void click(Action action) {
        ItemStack item = inventory.mainHand;
        world.server.callEvent(new PlayerInteractEvent(this, action, item.getType().isAir() ? null : item, EquipmentSlot.HAND));
    }

    /** The swap-hands key: the hands swap unless a handler cancels the event. */
    public void swapHands() {
        PlayerSwapHandItemsEvent event = new PlayerSwapHandItemsEvent(this);
        world.server.callEvent(event);
        if (event.isCancelled()) return;
        ItemStack main = inventory.mainHand;
        inventory.mainHand = inventory.offHand;
        inventory.offHand = main;
        print(getName() + " swapped hands: now holding " + inventory.mainHand);
    }

    /** Looses an arrow along the look direction, as a bow does. */
    public Arrow shoot() {
        Arrow arrow = world.spawn(getEyeLocation(), Arrow.class);
        arrow.setShooter(this);
        arrow.setVelocity(location.getDirection().multiply(3));
        EntityShootBowEvent event = new EntityShootBowEvent(this, arrow);
        world.server.callEvent(event);
        if (event.isCancelled()) arrow.remove();
        else print(getName() + " shoots an arrow");
        return arrow;
    }

    /** A melee hit with the hand. */
    public void attack(Entity target) {
        if (target instanceof LivingEntity living) living.damage(1.0, this);
    }

    /** Puts on a piece of armour, in the slot its name ends with. */
    public void wear(ItemStack item) {
        String name = item.getType().name();
        for (int slot = 0; slot < ARMOR_SLOTS.size(); slot++) {
            if (name.endsWith(ARMOR_SLOTS.get(slot))) inventory.armor[slot] = item;
        }
    }

    private static final class Inventory implements PlayerInventory {
        ItemStack mainHand = new ItemStack(Material.AIR);
        ItemStack offHand = new ItemStack(Material.AIR);
        final ItemStack[] armor = new ItemStack[4];

        @Override
        public ItemStack getItemInMainHand() {
            return mainHand;
        }

        @Override
        public void setItemInMainHand(ItemStack item) {
            mainHand = item;
        }

        @Override
        public ItemStack getItemInOffHand() {
            return offHand;
        }

        @Override
        public ItemStack[] getArmorContents() {
            return armor.clone();
        }
    }
}
