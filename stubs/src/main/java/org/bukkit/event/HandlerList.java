// Stand-in for Paper's org.bukkit.event.HandlerList: each event type's handler list (the stand-in's PluginManager keeps the handlers).
package org.bukkit.event;

public class HandlerList {
}
