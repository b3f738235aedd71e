// Stand-in for Paper's org.bukkit.plugin.ServicesManager: services that plug-ins offer each other (Vault's economy, LuckPerms).
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServicesManager {

    private final Map<Class<?>, RegisteredServiceProvider<?>> services = new ConcurrentHashMap<>();

    /**
     * One provider per service; the last one registered wins. Bukkit keeps them all, ranked by
     * priority.
     */
    public <T> void register(Class<T> service, T provider, Plugin plugin) {
        services.put(service, new RegisteredServiceProvider<>(provider, plugin));
    }

    public void unregisterAll(Plugin plugin) {
        services.values().removeIf(r -> r.getPlugin() == plugin);
    }

    @SuppressWarnings("unchecked")
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) services.get(service);
    }
}
