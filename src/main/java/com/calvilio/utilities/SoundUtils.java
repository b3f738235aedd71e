package com.calvilio.utilities;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class SoundUtils {

    private SoundUtils() {}

    /**
     * Plays a sound by Bukkit sound name, or by raw sound key if no such name exists.
     * Does nothing for a null player or a null, empty or "NONE" sound name.
     */
    public static void playSound(Player player, String soundName, float volume, float pitch) {
        if (player == null || soundName == null || soundName.isEmpty() || soundName.equalsIgnoreCase("NONE")) return;

        try {
            // First, check if it's a standard Bukkit Sound
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, volume, pitch);
        } catch (IllegalArgumentException e) {
            // If not, try using it as a raw sound key (e.g. resource pack sounds)
            player.playSound(player.getLocation(), soundName, volume, pitch);
        }
    }

    public static void playClick(Player player) {
        playSound(player, "UI_BUTTON_CLICK", 1.0f, 1.2f);
    }

    public static void playGuiOpen(Player player) {
        playSound(player, "BLOCK_NOTE_BLOCK_PLING", 0.8f, 1.5f);
    }

    public static void playSuccess(Player player) {
        // Same sound and settings as playTeleportComplete.
        playSound(player, "ENTITY_PLAYER_LEVELUP", 1.0f, 1.2f);
    }

    public static void playError(Player player) {
        playSound(player, "ENTITY_VILLAGER_NO", 1.0f, 1.0f);
    }

    public static void playTeleportStart(Player player) {
        playSound(player, "ENTITY_ENDERMAN_TELEPORT", 1.0f, 0.8f);
    }

    public static void playTeleportComplete(Player player) {
        playSound(player, "ENTITY_PLAYER_LEVELUP", 1.0f, 1.2f);
    }

    public static void playTpaReceived(Player player) {
        playSound(player, "ENTITY_EXPERIENCE_ORB_PICKUP", 1.0f, 1.0f);
    }
}
