// Stand-in for Paper's server: one flat world, solid STONE below y = 0 and air above, single blocks settable.
package com.example.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Arrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class StandinWorld implements World {
    final StandinServer server;
    private final Map<List<Integer>, Material> blocks = new HashMap<>();
    private final Map<UUID, StandinEntity> entities = new LinkedHashMap<>();
    private final Map<String, StandinLiving> mobs = new HashMap<>();
    /** Particles and sounds do nothing here but are counted, by type. */
    public final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);
    public final Map<String, Integer> sounds = new TreeMap<>();

    StandinWorld(StandinServer server) {
        this.server = server;
    }

    record StandinBlock(StandinWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() {
            return world.typeAt(x, y, z);
        }

        @Override
        public Location getLocation() {
            return new Location(world, x, y, z);
        }
    }

    static final class Lightning extends StandinEntity implements LightningStrike {
        Lightning(StandinWorld world, Location location) {
            super(world, "lightning", location, 0, 0);
        }
    }

    public void setBlock(int x, int y, int z, Material type) {
        blocks.put(List.of(x, y, z), type);
    }

    Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(List.of(x, y, z), y < 0 ? Material.STONE : Material.AIR);
    }

    Material typeAt(double x, double y, double z) {
        return typeAt((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    @Override
    public Block getBlockAt(Location l) {
        return new StandinBlock(this, (int) Math.floor(l.getX()), (int) Math.floor(l.getY()), (int) Math.floor(l.getZ()));
    }

    @Override
    public int getHighestBlockYAt(Location l) {
        // Only blocks placed through setBlock are scanned, never the built-in stone below y = 0,
        // so a column gives -1 unless a non-air block was set at y = 0 or above, even where its
        // stone was cleared.
        int x = (int) Math.floor(l.getX());
        int z = (int) Math.floor(l.getZ());
        int highest = -1;
        for (Map.Entry<List<Integer>, Material> b : blocks.entrySet()) {
            List<Integer> at = b.getKey();
            if (at.get(0) == x && at.get(2) == z && !b.getValue().isAir()) highest = Math.max(highest, at.get(1));
        }
        return highest;
    }

    @Override
    public int getMinHeight() {
        // Fixed at -64, although typeAt still gives stone at any y below 0, with no floor.
        return -64;
    }

    void add(StandinEntity entity) {
        entities.put(entity.getUniqueId(), entity);
    }

    void remove(StandinEntity entity) {
        entities.remove(entity.getUniqueId());
    }

    public StandinEntity entity(UUID id) {
        return entities.get(id);
    }

    /** The player or mob of that name, even when dead, or null. */
    public StandinLiving named(String name) {
        StandinPlayer player = server.players.get(name.toLowerCase());
        return player != null ? player : mobs.get(name.toLowerCase());
    }

    public StandinLiving spawnMob(String name, Location location, double maxHealth) {
        StandinLiving mob = new StandinLiving(this, name, location, maxHealth);
        add(mob);
        mobs.put(name.toLowerCase(), mob);
        server.out.println(name + " spawned at " + location);
        return mob;
    }

    /** Entities whose box overlaps the given one (min x, y, z then max x, y, z), in the order they came. */
    List<Entity> entitiesIn(double[] box) {
        List<Entity> found = new ArrayList<>();
        for (StandinEntity e : entities.values()) {
            double[] b = e.box(0, 0, 0);
            if (b[0] <= box[3] && b[3] >= box[0] && b[1] <= box[4] && b[4] >= box[1] && b[2] <= box[5] && b[5] >= box[2]) {
                found.add(e);
            }
        }
        return found;
    }

    @Override
    public Collection<Entity> getNearbyEntities(Location l, double x, double y, double z) {
        return entitiesIn(new double[] {l.getX() - x, l.getY() - y, l.getZ() - z, l.getX() + x, l.getY() + y, l.getZ() + z});
    }

    @Override
    public List<LivingEntity> getLivingEntities() {
        List<LivingEntity> living = new ArrayList<>();
        for (StandinEntity e : entities.values()) {
            if (e instanceof LivingEntity l) living.add(l);
        }
        return living;
    }

    @Override
    public <T extends Entity> T spawn(Location location, Class<T> clazz) {
        // Paper spawns any spawnable entity class; this stub throws for everything but Arrow.
        if (clazz != Arrow.class) throw new IllegalArgumentException("The stand-in spawns only arrows");
        StandinArrow arrow = new StandinArrow(this, location);
        add(arrow);
        return clazz.cast(arrow);
    }

    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks) {
        return createExplosion(loc, power, setFire, breakBlocks, null);
    }

    /** Damages living entities within twice the power, less with distance, but not the source; may break solid blocks within the power. */
    @Override
    public boolean createExplosion(Location loc, float power, boolean setFire, boolean breakBlocks, Entity source) {
        server.out.printf("explosion at %s, power %.1f%n", loc, power);
        double radius = power * 2.0;
        for (LivingEntity target : getLivingEntities()) {
            double impact = 1 - target.getLocation().distance(loc) / radius;
            if (impact <= 0 || target == source) continue;
            // Vanilla also scales impact by how much of the target the blast can see, while here
            // blocks give no cover. Example: power 4 gives radius 8, so a target 4 blocks away has
            // impact 0.5 and takes (0.25 + 0.5) / 2 * 7 * 8 + 1 = 22.
            double damage = (impact * impact + impact) / 2 * 7 * radius + 1;
            if (source == null) target.damage(damage);
            else target.damage(damage, source);
        }
        int reach = (int) Math.ceil(power);
        int cx = (int) Math.floor(loc.getX());
        int cy = (int) Math.floor(loc.getY());
        int cz = (int) Math.floor(loc.getZ());
        // setFire is ignored, and every solid block inside the sphere breaks, where vanilla casts
        // rays whose strength varies at random and is spent by each block's blast resistance.
        for (int dx = -reach; breakBlocks && dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    if (dx * dx + dy * dy + dz * dz <= power * power && typeAt(cx + dx, cy + dy, cz + dz).isSolid()) {
                        setBlock(cx + dx, cy + dy, cz + dz, Material.AIR);
                    }
                }
            }
        }
        return true;
    }

    /** A bolt that deals 5 damage to the living entities within 3 blocks across. */
    @Override
    public LightningStrike strikeLightning(Location loc) {
        server.out.println("lightning at " + loc);
        Lightning bolt = new Lightning(this, loc);
        for (Entity e : getNearbyEntities(loc, 3, 6, 3)) {
            if (e instanceof LivingEntity target) target.damage(5.0, bolt);
        }
        return bolt;
    }

    @Override
    public LightningStrike strikeLightningEffect(Location loc) {
        server.out.println("lightning effect at " + loc + " (harmless)");
        return new Lightning(this, loc);
    }

    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        return rayTraceBlocks(start, direction, maxDistance, FluidCollisionMode.NEVER, false);
    }

    /** The first solid block along the ray, entered where the ray meets its faces. */
    @Override
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
            FluidCollisionMode fluidCollisionMode, boolean ignorePassableBlocks) {
        Vector from = start.toVector();
        Vector dir = direction.clone().normalize();
        // fluidCollisionMode and ignorePassableBlocks are ignored, any solid material stops the
        // ray, and the result carries no hit face, which Paper fills in; sampling every 0.05
        // blocks can also step past a corner the ray only clips.
        for (double t = 0; t <= maxDistance; t += 0.05) {
            Location at = start.clone().add(dir.clone().multiply(t));
            if (!at.getBlock().getType().isSolid()) continue;
            Block block = at.getBlock();
            Location b = block.getLocation();
            double hit = enter(from, dir, new double[] {b.getX(), b.getY(), b.getZ(), b.getX() + 1, b.getY() + 1, b.getZ() + 1});
            if (hit >= 0 && hit <= maxDistance) return new RayTraceResult(from.clone().add(dir.clone().multiply(hit)), block, null);
        }
        return null;
    }

    /** The nearer of the first block and the first entity (box grown by raySize) that the filter lets through. */
    @Override
    public RayTraceResult rayTrace(Location start, Vector direction, double maxDistance, FluidCollisionMode fluidCollisionMode,
            boolean ignorePassableBlocks, double raySize, Predicate<? super Entity> filter) {
        RayTraceResult best = rayTraceBlocks(start, direction, maxDistance, fluidCollisionMode, ignorePassableBlocks);
        Vector from = start.toVector();
        Vector dir = direction.clone().normalize();
        double limit = best == null ? maxDistance : best.getHitPosition().distance(from);
        for (StandinEntity e : new ArrayList<>(entities.values())) {
            if (filter != null && !filter.test(e)) continue;
            double hit = enter(from, dir, e.box(raySize, raySize, raySize));
            if (hit >= 0 && hit <= limit) {
                limit = hit;
                best = new RayTraceResult(from.clone().add(dir.clone().multiply(hit)), null, e);
            }
        }
        return best;
    }

    /** How far along the ray it enters the box (0 when it starts inside), or -1 when it misses. */
    private static double enter(Vector from, Vector dir, double[] box) {
        double[] o = {from.getX(), from.getY(), from.getZ()};
        double[] d = {dir.getX(), dir.getY(), dir.getZ()};
        double near = 0;
        double far = Double.MAX_VALUE;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(d[axis]) < 1e-12) {
                if (o[axis] < box[axis] || o[axis] > box[axis + 3]) return -1;
                continue;
            }
            double t1 = (box[axis] - o[axis]) / d[axis];
            double t2 = (box[axis + 3] - o[axis]) / d[axis];
            near = Math.max(near, Math.min(t1, t2));
            far = Math.min(far, Math.max(t1, t2));
            if (near > far) return -1;
        }
        return near;
    }

    @Override
    public void playSound(Location location, Sound sound, float volume, float pitch) {
        sounds.merge(sound.name(), 1, Integer::sum);
    }

    private void count(Particle particle, int count) {
        particles.merge(particle, count, Integer::sum);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count) {
        count(particle, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, T data) {
        count(particle, count);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ) {
        count(particle, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, T data) {
        count(particle, count);
    }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ,
            double extra) {
        count(particle, count);
    }

    @Override
    public <T> void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY,
            double offsetZ, double extra, T data) {
        count(particle, count);
    }

    /** One game tick for every entity. */
    void tick() {
        for (StandinEntity e : new ArrayList<>(entities.values())) {
            if (!e.dead) e.tick();
        }
    }
}
