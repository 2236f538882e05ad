// Stand-in for Paper's server: an entity with a position, a velocity, simple gravity and ground contact.
package com.example.standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class StandinEntity implements Entity {
    final StandinWorld world;
    private final String name;
    private final UUID id = UUID.randomUUID();
    private final double width;
    private final double height;
    private final StandinDataContainer data = new StandinDataContainer();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();
    Location location;
    Vector velocity = new Vector();
    boolean onGround;
    boolean gravity = true;
    boolean dead;
    int fireTicks;

    StandinEntity(StandinWorld world, String name, Location location, double width, double height) {
        this.world = world;
        this.name = name;
        this.location = location.clone();
        this.width = width;
        this.height = height;
        settle();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Vector getVelocity() {
        return velocity.clone();
    }

    @Override
    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    @Override
    public void setGravity(boolean gravity) {
        this.gravity = gravity;
    }

    @Override
    public boolean isOnGround() {
        return onGround;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    @Override
    public boolean isValid() {
        return !dead;
    }

    @Override
    public void remove() {
        dead = true;
        world.remove(this);
    }

    @Override
    public boolean teleport(Location to) {
        location = to.clone();
        settle();
        print(name + " teleported to " + location);
        return true;
    }

    public void look(float yaw, float pitch) {
        location = new Location(world, location.getX(), location.getY(), location.getZ(), yaw, pitch);
    }

    @Override
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> found = world.entitiesIn(box(x, y, z));
        found.remove(this);
        return found;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    @Override
    public void setMetadata(String key, MetadataValue value) {
        metadata.put(key, List.of(value));
    }

    @Override
    public List<MetadataValue> getMetadata(String key) {
        return metadata.getOrDefault(key, List.of());
    }

    @Override
    public boolean hasMetadata(String key) {
        return metadata.containsKey(key);
    }

    /** One value is kept a key (setMetadata replaces it), so removing it empties the key. */
    @Override
    public void removeMetadata(String key, Plugin owningPlugin) {
        // The plugin argument is ignored, whereas Bukkit removes only the value that plugin set
        // and leaves those of other plugins.
        metadata.remove(key);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    /** Entities other than players are not told anything. */
    @Override
    public void sendMessage(String message) {
    }

    /** The bounding box grown by the given amounts: min x, y, z then max x, y, z. */
    double[] box(double growX, double growY, double growZ) {
        double x = location.getX();
        double y = location.getY();
        double z = location.getZ();
        return new double[] {x - width / 2 - growX, y - growY, z - width / 2 - growZ,
                x + width / 2 + growX, y + height + growY, z + width / 2 + growZ};
    }

    void print(String line) {
        world.server.out.println(line);
    }

    /** On the ground when standing right on top of a solid block. */
    private void settle() {
        onGround = world.typeAt(location.getX(), location.getY() - 1e-7, location.getZ()).isSolid();
    }

    /** One game tick: fire burns down, then the entity moves. */
    void tick() {
        // Burning here only counts down and deals no fire damage, unlike the game, where a burning
        // entity is hurt while its fire ticks last.
        if (fireTicks > 0) fireTicks--;
        move();
    }

    /** Moves by the velocity, lands on the first solid block passed on the way down, then falls and slows. */
    void move() {
        double ny = location.getY() + velocity.getY();
        double nx = location.getX() + velocity.getX();
        double nz = location.getZ() + velocity.getZ();
        onGround = false;
        if (velocity.getY() <= 0) {
            for (int by = (int) Math.floor(location.getY()) - 1; by >= (int) Math.floor(ny - 1e-7); by--) {
                if (world.typeAt(nx, by, nz).isSolid()) {
                    ny = by + 1;
                    onGround = true;
                    break;
                }
            }
        }
        // Only landing is checked here, so sideways and upward moves pass through solid blocks; in
        // the game, blocks stop an entity in any direction.
        location.add(velocity.getX(), 0, velocity.getZ()).setY(ny);
        if (onGround) {
            velocity.setY(0).multiply(0.546);
        } else {
            velocity.setX(velocity.getX() * 0.91).setZ(velocity.getZ() * 0.91);
            if (gravity) velocity.setY((velocity.getY() - 0.08) * 0.98);
        }
        if (velocity.lengthSquared() < 1e-5) velocity = new Vector();
    }
}
