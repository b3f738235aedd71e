// Stand-in for Paper's org.bukkit.entity.Stray: an empty entity kind, tested with instanceof.
package org.bukkit.entity;

public interface Stray {
}
