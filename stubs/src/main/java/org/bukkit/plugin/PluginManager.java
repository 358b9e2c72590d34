package org.bukkit.plugin;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's plug-in manager: it enables and disables plug-ins, each once. */
public final class PluginManager {

    private final List<JavaPlugin> enabled = new ArrayList<>();

    public void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling");
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Calls onDisable once, and only for a plug-in that is enabled. */
    public void disablePlugin(JavaPlugin plugin) {
        if (!enabled.remove(plugin)) return;
        plugin.getLogger().info("Disabling");
        plugin.onDisable();
    }

    public void disablePlugins() {
        for (JavaPlugin plugin : new ArrayList<>(enabled)) disablePlugin(plugin);
    }
}
