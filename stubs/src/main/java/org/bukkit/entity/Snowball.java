// Stand-in for Paper's org.bukkit.entity.Snowball: an empty entity kind, tested with instanceof.
package org.bukkit.entity;

public interface Snowball {
}
