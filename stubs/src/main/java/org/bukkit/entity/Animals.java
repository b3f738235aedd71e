// Stand-in for Paper's org.bukkit.entity.Animals: an empty entity kind, tested with instanceof.
package org.bukkit.entity;

public interface Animals {
}
