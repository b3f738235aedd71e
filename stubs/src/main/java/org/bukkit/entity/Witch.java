// Stand-in for Paper's org.bukkit.entity.Witch: an empty entity kind, tested with instanceof.
package org.bukkit.entity;

public interface Witch {
}
