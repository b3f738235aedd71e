/*
 * Runs a player's random teleport. startRtp checks the per-world enabled flag from the rtp config,
 * which holders of the admin wildcard permissions bypass, and reads that world's radius and center
 * settings. It then calls findSafeLocationAsync, which loads a random chunk asynchronously,
 * inspects the top block on that location's thread, and recurses on a bad spot until it has made
 * 16 tries, completing with null if none fits. The result is handled on the player's entity
 * thread, either as an immediate teleport or as a one-second countdown that cancels if the player
 * moves. Both paths end in teleportToSafeLocation, which clears the countdown's darkness and
 * blindness and reports the outcome.
 */
package com.calvilio.modules.rtp;

import com.calvilio.CalviLioPlugin;
import com.calvilio.utilities.MessageUtils;
import com.calvilio.utilities.ParticleUtils;
import com.calvilio.utilities.SchedulerUtils;
import com.calvilio.utilities.SoundUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import net.kyori.adventure.title.Title;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class RtpManager {

    private final CalviLioPlugin plugin;
    /**
     * One shared generator supplies the offsets, their signs and the arrival yaw.
     */
    private final Random random = new Random();

    public RtpManager(CalviLioPlugin plugin) {
        this.plugin = plugin;
    }

    public boolean isWorldEnabled(String worldName) {
        // A missing key reads as false, so a world is off for RTP until it is explicitly enabled.
        return plugin.getConfigManager().getRtp().getBoolean("worlds." + worldName + ".enabled", false);
    }

    public void setWorldEnabled(String worldName, boolean enabled) {
        // Writes the flag and saves right away, so the change persists without a separate save
        // step.
        plugin.getConfigManager().getRtp().getConfig().set("worlds." + worldName + ".enabled", enabled);
        plugin.getConfigManager().getRtp().save();
    }

    public void startRtp(Player player, World world) {
        if (world == null) return;

        // A disabled world still lets holders of calvilio.admin.* or calvilio.* through.
        if (!isWorldEnabled(world.getName()) && !player.hasPermission("calvilio.admin.*") && !player.hasPermission("calvilio.*")) {
            Map<String, String> ph = new HashMap<>();
            ph.put("world", world.getName());
            MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("rtp.world-disabled"), ph);
            SoundUtils.playError(player);
            return;
        }

        Map<String, String> ph = new HashMap<>();
        ph.put("world", world.getName());
        MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("rtp.searching"), ph);

        // max-radius falls back to settings.radius.<world> and then to 10000, so a world with
        // neither key searches out to 10000 blocks from the center.
        int maxRadius = plugin.getConfigManager().getRtp().getInt("worlds." + world.getName() + ".max-radius", plugin.getConfigManager().getRtp().getInt("settings.radius." + world.getName(), 10000));
        int minRadius = plugin.getConfigManager().getRtp().getInt("worlds." + world.getName() + ".min-radius", 100);
        int centerX = plugin.getConfigManager().getRtp().getInt("worlds." + world.getName() + ".center-x", 0);
        int centerZ = plugin.getConfigManager().getRtp().getInt("worlds." + world.getName() + ".center-z", 0);

        // The search result may arrive off the main thread, so all player work is moved onto the
        // player's entity scheduler.
        findSafeLocationAsync(world, minRadius, maxRadius, centerX, centerZ, 0).thenAccept(safeLocation -> {
            SchedulerUtils.runEntitySync(player, () -> {
                if (safeLocation == null) {
                    MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("rtp.no-safe-location"), null);
                    SoundUtils.playError(player);
                    return;
                }

                int countdown = plugin.getConfigManager().getRtp().getInt("settings.countdown-seconds", 3);
                // Players with the cooldown bypass, or the full wildcard, skip the countdown and
                // teleport at once.
                if (player.hasPermission("calvilio.bypass.cooldown") || player.hasPermission("calvilio.*")) countdown = 0;

                if (countdown <= 0) {
                    teleportToSafeLocation(player, safeLocation);
                } else {
                    startRtpCountdown(player, safeLocation, countdown);
                }
            });
        });
    }

    private void startRtpCountdown(final Player player, final Location target, final int initialSeconds) {
        // Snapshot of where the countdown began; each one-second run compares the player against
        // it.
        final Location initialLoc = player.getLocation().clone();

        // 1. Give Blindness/Darkness for a dramatic effect
        try {
            // Lasts one second longer than the countdown, for example 3 seconds gives 80 ticks, so
            // the screen stays dark until the teleport removes it. Any failure to apply the
            // effects is swallowed so the countdown still runs.
            player.addPotionEffect(new PotionEffect(PotionEffectType.DARKNESS, initialSeconds * 20 + 20, 1, false, false, false));
            player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS, initialSeconds * 20 + 20, 1, false, false, false));
        } catch (Throwable ignored) {}

        SchedulerUtils.runEntitySync(player, new Runnable() {
            // The counter lives in this anonymous runnable, which reschedules itself, so every run
            // shares and decrements the same value.
            int remaining = initialSeconds;
            
            @Override
            public void run() {
                // An offline player ends the chain, since nothing is rescheduled.
                if (!player.isOnline()) return;

                // 2. Check if moved
                if (initialLoc.getWorld() != player.getWorld() || initialLoc.distanceSquared(player.getLocation()) > 1.50) {
                    MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Random teleportation cancelled because you moved!", null);
                    player.sendActionBar(MessageUtils.parse("<red><bold>TELEPORT CANCELLED</bold></red>"));
                    
                    player.removePotionEffect(PotionEffectType.DARKNESS);
                    player.removePotionEffect(PotionEffectType.BLINDNESS);
                    SoundUtils.playError(player);
                    return;
                }

                // With 3 seconds the runs show 3, 2 and 1, and the fourth run teleports.
                if (remaining <= 0) {
                    teleportToSafeLocation(player, target);
                } else {
                    // 3. Announce cool title & actionbar
                    Title.Times times = Title.Times.times(Duration.ofMillis(100), Duration.ofMillis(900), Duration.ofMillis(200));
                    player.showTitle(Title.title(
                        MessageUtils.parse("<gradient:#00FFAA:#0088FF><bold>RANDOM TELEPORT</bold></gradient>"),
                        MessageUtils.parse("<gray>Finding safe coordinates... <yellow><bold>" + remaining + "s</bold></yellow>..."),
                        times
                    ));
                    player.sendActionBar(MessageUtils.parse("<gradient:#00FFAA:#0088FF><bold>RTP</bold></gradient> <dark_gray>»</dark_gray> <gray>Teleporting to safe coordinates in <yellow><bold>" + remaining + "s</bold></yellow>..."));

                    // 4. Play particles and sound
                    ParticleUtils.spawnTeleportStart(player);
                    SoundUtils.playTeleportStart(player);

                    remaining--;
                    // Waits 20 ticks, about one second, then reruns this same runnable on the
                    // player's thread.
                    SchedulerUtils.runAsyncDelayed(() -> SchedulerUtils.runEntitySync(player, this), 20L);
                }
            }
        });
    }

    private void teleportToSafeLocation(Player player, Location loc) {
        // The blindness and darkness are removed whether or not the teleport succeeded.
        player.teleportAsync(loc).thenAccept(success -> {
            try {
                player.removePotionEffect(PotionEffectType.DARKNESS);
                player.removePotionEffect(PotionEffectType.BLINDNESS);
            } catch (Throwable ignored) {}

            if (success) {
                // Success particles, sound and title
                ParticleUtils.spawnTeleportComplete(player);
                ParticleUtils.spawnParticle(player.getLocation().add(0, 1, 0), "HAPPY_VILLAGER", 20, 0.5, 1.0, 0.5, 0.05);
                SoundUtils.playSuccess(player);

                Title.Times times = Title.Times.times(Duration.ofMillis(200), Duration.ofSeconds(2), Duration.ofMillis(500));
                player.showTitle(Title.title(
                    MessageUtils.parse("<gradient:#00FF7F:#00FA9A><bold>TELEPORT SUCCESS</bold></gradient>"),
                    MessageUtils.parse("<gray>Arrived safely at <yellow>X: " + loc.getBlockX() + ", Y: " + loc.getBlockY() + ", Z: " + loc.getBlockZ() + "</yellow>!"),
                    times
                ));

                Map<String, String> ph = new HashMap<>();
                ph.put("x", String.valueOf(loc.getBlockX()));
                ph.put("y", String.valueOf(loc.getBlockY()));
                ph.put("z", String.valueOf(loc.getBlockZ()));
                MessageUtils.send(player, plugin.getPrefix(), plugin.getConfigManager().getMessages().getString("rtp.found-location"), ph);
            } else {
                MessageUtils.send(player, plugin.getPrefix(), "<red>✖ <gray>Could not load chunk at target location!", null);
            }
        });
    }

    private CompletableFuture<Location> findSafeLocationAsync(World world, int minRadius, int maxRadius, int centerX, int centerZ, int attempt) {
        // Attempts 0 through 15 are tried, and the seventeenth call gives up with null.
        if (attempt > 15) return CompletableFuture.completedFuture(null);

        // Keeps the nextInt bound positive: a minimum of 100 and a maximum of 50 become a range of
        // 100 to 1100.
        if (maxRadius <= minRadius) {
            maxRadius = minRadius + 1000;
        }
        int finalMaxRadius = maxRadius;

        // Each axis is drawn on its own within [min, max), so the target lies in a square ring.
        // For example, min 100, max 10000 and center 0 give x in ±100..9999.
        int distanceX = minRadius + random.nextInt(finalMaxRadius - minRadius);
        int distanceZ = minRadius + random.nextInt(finalMaxRadius - minRadius);

        int x = centerX + (random.nextBoolean() ? distanceX : -distanceX);
        int z = centerZ + (random.nextBoolean() ? distanceZ : -distanceZ);

        CompletableFuture<Location> future = new CompletableFuture<>();

        // Shifting right by 4 turns block coordinates into chunk coordinates with floor rounding,
        // so -17 becomes chunk -2.
        world.getChunkAtAsync(x >> 4, z >> 4).thenAccept(chunk -> {
            // Block reads run on the scheduler that owns this location, once the chunk is loaded.
            SchedulerUtils.runLocationSync(new Location(world, x, 64, z), () -> {
                int highestY = world.getHighestBlockYAt(x, z);
                // Rejects columns with nothing above the world floor, and columns too near the
                // build limit to fit the feet and head blocks.
                if (highestY <= world.getMinHeight() || highestY >= world.getMaxHeight() - 2) {
                    // The retry's result is passed into this call's future, so the caller sees
                    // whichever attempt succeeds or the final null.
                    findSafeLocationAsync(world, minRadius, finalMaxRadius, centerX, centerZ, attempt + 1).thenAccept(future::complete);
                    return;
                }

                Block foot = world.getBlockAt(x, highestY + 1, z);
                Block head = world.getBlockAt(x, highestY + 2, z);
                Block ground = world.getBlockAt(x, highestY, z);

                if (isBlockSafe(ground) && isAirOrSafe(foot) && isAirOrSafe(head)) {
                    // Centers the player on the block and faces a random yaw with level pitch.
                    future.complete(new Location(world, x + 0.5, highestY + 1, z + 0.5, random.nextFloat() * 360f, 0f));
                } else {
                    findSafeLocationAsync(world, minRadius, finalMaxRadius, centerX, centerZ, attempt + 1).thenAccept(future::complete);
                }
            });
        });

        return future;
    }

    private boolean isBlockSafe(Block block) {
        // Ground must be solid. The name checks catch every variant containing WATER, LAVA or
        // LEAVES, and the rest exclude specific hazards.
        if (block == null || block.getType() == Material.AIR) return false;
        Material type = block.getType();
        return !type.name().contains("WATER") && !type.name().contains("LAVA") &&
               !type.name().contains("LEAVES") && type != Material.CACTUS &&
               type != Material.MAGMA_BLOCK && type != Material.FIRE &&
               type != Material.SOUL_FIRE && type != Material.CAMPFIRE &&
               type != Material.SWEET_BERRY_BUSH && type != Material.POWDER_SNOW &&
               type != Material.BEDROCK;
    }

    private boolean isAirOrSafe(Block block) {
        // A null block counts as passable. Otherwise the feet and head space may hold only air,
        // grass, fern or snow layers.
        if (block == null) return true;
        return block.getType() == Material.AIR || block.getType() == Material.SHORT_GRASS ||
               block.getType() == Material.TALL_GRASS || block.getType() == Material.SNOW ||
               block.getType() == Material.FERN;
    }
}
