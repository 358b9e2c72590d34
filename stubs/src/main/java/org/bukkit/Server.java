package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for Bukkit's server: what {@link Bukkit} hands on to. */
public interface Server {

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayerExact(String name);

    BukkitScheduler getScheduler();

    PluginManager getPluginManager();
}
