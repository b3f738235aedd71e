package com.calvilio.utilities;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;

/**
 * Teleport particle effects. Particles only send packets, so countdown tasks may call these from
 * async threads. The player's particles setting is not consulted here.
 */
public final class ParticleUtils {

    private ParticleUtils() {}

    /**
     * A swirl of portal particles around the player while a teleport countdown runs.
     */
    public static void spawnTeleportStart(Player player) {
        // Cloned because add() changes the location it is called on.
        spawnParticle(player.getLocation().clone().add(0, 1, 0), "PORTAL", 40, 0.5, 1.0, 0.5, 0.1);
    }

    /**
     * A burst at the arrival point once a teleport has finished.
     */
    public static void spawnTeleportComplete(Player player) {
        // Both bursts share this one cloned point, and neither call changes it.
        Location loc = player.getLocation().clone().add(0, 1, 0);
        spawnParticle(loc, "REVERSE_PORTAL", 40, 0.5, 1.0, 0.5, 0.05);
        spawnParticle(loc, "END_ROD", 15, 0.4, 0.8, 0.4, 0.02);
    }

    /**
     * Spawns a particle by its Bukkit name; an unknown name is ignored rather than thrown, since
     * names may come from config and differ between server versions.
     */
    public static void spawnParticle(Location location, String particleName, int count, double offsetX, double offsetY, double offsetZ, double speed) {
        // A location with no world has nowhere to spawn, so it is dropped silently, the same as an
        // unknown particle name.
        if (location == null || location.getWorld() == null || particleName == null) return;

        Particle particle;
        try {
            // Upper-casing lets config write "end_rod"; valueOf matches enum constant names
            // exactly and throws IllegalArgumentException for anything else.
            particle = Particle.valueOf(particleName.toUpperCase());
        } catch (IllegalArgumentException e) {
            return;
        }
        location.getWorld().spawnParticle(particle, location, count, offsetX, offsetY, offsetZ, speed);
    }
}
