// Stand-in for Paper's org.bukkit.entity.CaveSpider: an empty entity kind, tested with instanceof.
package org.bukkit.entity;

public interface CaveSpider {
}
