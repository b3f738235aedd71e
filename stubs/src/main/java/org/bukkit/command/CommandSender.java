// Stand-in for Paper's org.bukkit.command.CommandSender: whoever runs a command; an Adventure Audience, as on Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    boolean hasPermission(String node);
    String getName();
}
