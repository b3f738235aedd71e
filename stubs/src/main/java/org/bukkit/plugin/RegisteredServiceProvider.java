// Stand-in for Paper's org.bukkit.plugin.RegisteredServiceProvider: a service and the plug-in that offers it.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {

    private final T provider;
    private final Plugin plugin;

    /**
     * Bukkit's provider also carries the service class and a priority.
     */
    public RegisteredServiceProvider(T provider, Plugin plugin) {
        this.provider = provider;
        this.plugin = plugin;
    }

    public T getProvider() { return provider; }
    public Plugin getPlugin() { return plugin; }
}
