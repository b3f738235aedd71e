// Stand-in for Paper's org.bukkit.plugin.PluginManager: plug-ins by name, event listeners, and permissions as Bukkit decides them.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, Class<?> type, EventPriority priority, boolean ignoreCancelled) {
    }

    /** A permission as plugin.yml declares it: its default ("true", "false", "op", "not op") and children. */
    private record Permission(String def, Map<String, Boolean> children) {
    }

    private final Map<String, Plugin> plugins = new ConcurrentHashMap<>();
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final Map<String, Permission> permissions = new ConcurrentHashMap<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            throw new IllegalPluginAccessException(plugin.getName() + " is disabled and can take no listener " + listener);
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // A method with a wrong signature is skipped silently here; Bukkit logs an error
            // naming the method.
            if (annotation == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            method.setAccessible(true);
            handlers.add(new Handler(plugin, listener, method, method.getParameterTypes()[0], annotation.priority(), annotation.ignoreCancelled()));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h.plugin() == plugin);
    }

    /**
     * Runs the handlers by priority; cancelled events skip ignoreCancelled handlers. As on Paper,
     * a synchronous event may only be fired on the main thread and an asynchronous one only off it.
     */
    public void callEvent(Event event) {
        boolean main = Bukkit.isPrimaryThread();
        if (event.isAsynchronous() && main) {
            throw new IllegalStateException(event.getEventName() + " is an async event, fired here on the main thread");
        }
        if (!event.isAsynchronous() && !main) {
            throw new IllegalStateException(event.getEventName() + " is a main-thread event, fired here from " + Thread.currentThread().getName());
        }
        for (Handler h : handlers) {
            // Matching goes by instanceof alone; Bukkit runs the HandlerList that the event's
            // class returns, and refuses to register a parameter type that has none.
            if (!h.type().isInstance(event)) continue;
            if (h.ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                h.plugin().getLogger().log(Level.SEVERE, h.plugin().getName() + "'s handler for " + event.getEventName() + " threw", e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void addPermission(String node, String def, Map<String, Boolean> children) {
        permissions.put(node.toLowerCase(), new Permission(def == null ? "op" : def.toLowerCase(), children == null ? Map.of() : children));
    }

    private static boolean defaultValue(String def, boolean op) {
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // Only these spellings are read. Bukkit also takes words such as yes, on, no and off
            // for true or false; here those fall through to the op default.
            case "not op", "notop", "!op", "not_op", "non-op" -> !op;
            default -> op;
        };
    }

    /**
     * A node set on the player wins, then what a set node's children give, then the defaults of
     * declared nodes (with their children); an undeclared node is granted to operators only.
     */
    public boolean hasPermission(Player player, String node) {
        Map<String, Boolean> effective = new HashMap<>();
        for (Map.Entry<String, Permission> e : permissions.entrySet()) {
            if (defaultValue(e.getValue().def(), player.isOp())) apply(effective, e.getKey(), true, new LinkedHashSet<>());
        }
        for (Map.Entry<String, Boolean> e : player.getPermissionAttachments().entrySet()) {
            apply(effective, e.getKey(), e.getValue(), new LinkedHashSet<>());
        }
        Boolean value = effective.get(node.toLowerCase());
        return value != null ? value : player.isOp();
    }

    private void apply(Map<String, Boolean> effective, String node, boolean value, Set<String> seen) {
        if (!seen.add(node)) return;
        effective.put(node, value);
        Permission declared = permissions.get(node);
        if (declared == null) return;
        for (Map.Entry<String, Boolean> child : declared.children().entrySet()) {
            apply(effective, child.getKey().toLowerCase(), child.getValue() == value, seen);
        }
    }
}
