// Stand-in for Paper's server: an arrow that flies, hits an entity or a block, and is removed.
package com.example.standin;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.LivingEntity;
import org.bukkit.event.entity.ProjectileHitEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinArrow extends StandinEntity implements Arrow {
    private ProjectileSource shooter;

    StandinArrow(StandinWorld world, Location location) {
        super(world, "arrow", location, 0.5, 0.5);
    }

    @Override
    public ProjectileSource getShooter() {
        return shooter;
    }

    @Override
    public void setShooter(ProjectileSource source) {
        shooter = source;
    }

    /** Flies one tick's way; the first living entity (not its shooter) or solid block on the way is hit. */
    @Override
    void tick() {
        double speed = velocity.length();
        if (speed > 0) {
            RayTraceResult hit = world.rayTrace(location, velocity, speed, FluidCollisionMode.NEVER, true, 0.3,
                    e -> e instanceof LivingEntity && e != shooter);
            if (hit != null) {
                Vector at = hit.getHitPosition();
                location = new Location(world, at.getX(), at.getY(), at.getZ());
                ProjectileHitEvent event = new ProjectileHitEvent(this, hit.getHitEntity(), hit.getHitBlock());
                world.server.callEvent(event);
                print("arrow hit " + (hit.getHitEntity() != null ? hit.getHitEntity().getName() : "a block") + " at " + location);
                if (!event.isCancelled() && hit.getHitEntity() instanceof LivingEntity target) {
                    target.damage(Math.ceil(speed * 2), this);
                }
                // An arrow is removed on any hit, a block included, unlike the game, where it
                // stays stuck in the block.
                remove();
                return;
            }
        }
        location.add(velocity);
        velocity.multiply(0.99);
        if (gravity) velocity.setY(velocity.getY() - 0.05);
    }
}
