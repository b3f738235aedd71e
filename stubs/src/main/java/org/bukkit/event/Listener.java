// Stand-in for Paper's org.bukkit.event.Listener: marks a class whose @EventHandler methods get registered.
package org.bukkit.event;

public interface Listener {
}
