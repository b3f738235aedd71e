// Stand-in for Paper's org.bukkit.entity.Tameable: an entity kind that a player can tame.
package org.bukkit.entity;

public interface Tameable {
    boolean isTamed();
}
