// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.util.Vector;

/**
 * Unlike Bukkit's Entity, this one doesn't extend Nameable and lists only a few methods.
 */
public interface Entity extends Metadatable, CommandSender, PersistentDataHolder {
    Location getLocation();

    World getWorld();

    UUID getUniqueId();

    Vector getVelocity();

    void setVelocity(Vector velocity);

    void setGravity(boolean gravity);

    boolean isOnGround();

    boolean isDead();

    boolean isValid();

    void remove();

    boolean teleport(Location location);

    List<Entity> getNearbyEntities(double x, double y, double z);

    void setFireTicks(int ticks);
}
