// Stand-in for Paper's org.bukkit.Sound: the sound names the plug-in plays (a renderer's work; the stand-in drops them).
package org.bukkit;

public enum Sound {
    UI_BUTTON_CLICK, BLOCK_NOTE_BLOCK_PLING, ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO,
    ENTITY_ENDERMAN_TELEPORT, ENTITY_EXPERIENCE_ORB_PICKUP
}
