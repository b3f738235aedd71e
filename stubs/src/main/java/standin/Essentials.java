// Part of the stand-in host: an "Essentials" plug-in whose getWorth().getPrice(Plugin, ItemStack) answers the prices set at the console.
package standin;

import java.math.BigDecimal;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

public class Essentials extends HostPlugin {

    private final Worth worth = new Worth();

    public Essentials(Logger logger) {
        super("Essentials", logger);
    }

    public Worth getWorth() {
        return worth;
    }

    /** Unit prices by material; an item without one has no worth (null). */
    public static class Worth {

        private final Map<Material, BigDecimal> prices = new ConcurrentHashMap<>();

        public void setPrice(Material material, double price) {
            prices.put(material, BigDecimal.valueOf(price));
        }

        public BigDecimal getPrice(Plugin plugin, ItemStack item) {
            return item == null ? null : prices.get(item.getType());
        }
    }
}
