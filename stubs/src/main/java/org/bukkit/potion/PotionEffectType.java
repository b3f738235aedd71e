// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the effect kinds the plug-in applies.
package org.bukkit.potion;

public final class PotionEffectType {

    public static final PotionEffectType DARKNESS = new PotionEffectType("DARKNESS");
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");

    private final String name;

    private PotionEffectType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
