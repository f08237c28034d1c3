// Stand-in for the Bukkit API: enables and disables plug-ins and hands events to their listeners.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<Listener, JavaPlugin> listeners = new ConcurrentHashMap<>();

    public void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit, enabling an already enabled plug-in runs onEnable again.
        plugins.add(plugin);
        plugin.onEnable();
    }

    public void disablePlugin(JavaPlugin plugin) {
        if (plugins.remove(plugin)) {
            // Listeners go before onDisable here; Bukkit unregisters them after it.
            listeners.values().removeIf(plugin::equals);
            plugin.onDisable();
        }
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(plugins))
            disablePlugin(plugin);
    }

    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.put(listener, plugin); }

    public void callEvent(Object event) {
        for (Listener listener : listeners.keySet())
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (ReflectiveOperationException e) {
                        Logger.getLogger("Server").log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName(), e);
                    }
                }
    }
}
