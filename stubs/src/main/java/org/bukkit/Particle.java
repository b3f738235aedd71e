// Stand-in for Paper's org.bukkit.Particle: particle names (a renderer's work; the stand-in drops them).
package org.bukkit;

public enum Particle {
    PORTAL, REVERSE_PORTAL, HAPPY_VILLAGER, END_ROD, WITCH, TOTEM_OF_UNDYING, CLOUD, FLAME, FIREWORK, ENCHANT,
    DRAGON_BREATH, SOUL_FIRE_FLAME
}
