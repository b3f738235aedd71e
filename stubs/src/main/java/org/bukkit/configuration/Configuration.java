// Stand-in for Paper's org.bukkit.configuration.Configuration: values found by dotted path.
package org.bukkit.configuration;

public interface Configuration {
    Object get(String path);
}
