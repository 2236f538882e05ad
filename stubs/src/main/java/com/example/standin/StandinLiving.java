// Stand-in for Paper's server: a living entity with health, damage through events, death and potion effects.
package com.example.standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class StandinLiving extends StandinEntity implements LivingEntity {
    final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
    private final double maxHealth;
    double health;
    int noDamageTicks;

    StandinLiving(StandinWorld world, String name, Location location, double maxHealth) {
        super(world, name, location, 0.6, 1.8);
        this.maxHealth = maxHealth;
        this.health = maxHealth;
    }

    @Override
    public Location getEyeLocation() {
        return getLocation().add(0, 1.62, 0);
    }

    @Override
    public void damage(double amount) {
        hurt(new EntityDamageEvent(this, amount), "");
    }

    @Override
    public void damage(double amount, Entity source) {
        hurt(new EntityDamageByEntityEvent(source, this, amount), " from " + source.getName());
    }

    /** Lets the handlers see the damage, then applies what the event holds unless it was cancelled. */
    private void hurt(EntityDamageEvent event, String from) {
        if (dead) return;
        world.server.callEvent(event);
        if (event.isCancelled()) {
            print("damage to " + getName() + from + " cancelled");
            return;
        }
        double before = health;
        // Damage is applied in full, with none of the game's cuts for armor or Resistance.
        health = Math.max(0, health - event.getDamage());
        // No-damage ticks are set but never read, so a hit within them lands in full, unlike the
        // game.
        noDamageTicks = 20;
        print(String.format("%s takes %.1f damage%s (%.1f -> %.1f)", getName(), event.getDamage(), from, before, health));
        if (health <= 0) die();
    }

    void die() {
        print(getName() + " died");
        remove();
    }

    @Override
    public double getHealth() {
        return health;
    }

    @Override
    public void setHealth(double health) {
        // Takes any value, whereas Bukkit throws IllegalArgumentException outside zero to the
        // maximum.
        this.health = health;
        if (health <= 0 && !dead) die();
    }

    @Override
    public double getMaxHealth() {
        return maxHealth;
    }

    @Override
    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    @Override
    public PotionEffect getPotionEffect(PotionEffectType type) {
        return effects.get(type);
    }

    @Override
    public void removePotionEffect(PotionEffectType type) {
        effects.remove(type);
    }

    @Override
    public boolean hasPotionEffect(PotionEffectType type) {
        return effects.containsKey(type);
    }

    @Override
    public void setNoDamageTicks(int ticks) {
        noDamageTicks = ticks;
    }

    /** Effects run down and end, as do the no-damage ticks. */
    @Override
    void tick() {
        super.tick();
        effects.replaceAll((type, e) -> new PotionEffect(type, e.getDuration() - 1, e.getAmplifier()));
        effects.values().removeIf(e -> e.getDuration() <= 0);
        if (noDamageTicks > 0) noDamageTicks--;
    }
}
