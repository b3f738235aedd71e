// Stand-in for Paper's org.bukkit.Location: a world and a position with yaw and pitch.
package org.bukkit;

/**
 * A mutable position that keeps Object's equals and hashCode, unlike Bukkit's Location.
 */
public class Location implements Cloneable {

    private World world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;

    public Location(World world, double x, double y, double z) {
        this(world, x, y, z, 0f, 0f);
    }

    public Location(World world, double x, double y, double z, float yaw, float pitch) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public World getWorld() { return world; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public float getYaw() { return yaw; }
    public float getPitch() { return pitch; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }

    public Location add(double dx, double dy, double dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    /** As in Bukkit, measuring across two worlds is an error. */
    public double distanceSquared(Location other) {
        // Two null worlds pass this check, whereas Bukkit throws when either world is null.
        if (other == null || other.world != world) {
            throw new IllegalArgumentException("Cannot measure distance between " + name(world) + " and " + name(other == null ? null : other.world));
        }
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    private static String name(World w) {
        return w == null ? "null" : w.getName();
    }

    @Override
    public Location clone() {
        return new Location(world, x, y, z, yaw, pitch);
    }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s %.2f %.2f %.2f", name(world), x, y, z);
    }
}
