// Stand-in for Paper's org.bukkit.potion.PotionEffect: an effect kind (duration and strength are taken and dropped).
package org.bukkit.potion;

public class PotionEffect {

    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles, boolean icon) {
        // Ambient, particles and icon are dropped as well; Bukkit's effect keeps all of them.
        this.type = type;
    }

    public PotionEffectType getType() { return type; }
}
