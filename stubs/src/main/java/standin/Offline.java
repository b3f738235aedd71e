// Part of the stand-in host: a player who is not online, as Bukkit.getOfflinePlayer answers for them.
package standin;

import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public record Offline(UUID getUniqueId, String getName, boolean hasPlayedBefore) implements OfflinePlayer {

    @Override
    public boolean isOnline() {
        return false;
    }

    @Override
    public Player getPlayer() {
        return null;
    }
}
