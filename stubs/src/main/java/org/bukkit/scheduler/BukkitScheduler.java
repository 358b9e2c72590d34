package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

/** Stand-in for Bukkit's scheduler: tasks wait for the server's next tick. */
public final class BukkitScheduler {

    private final List<Runnable> queued = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        queued.add(task);
    }

    /** Runs the tasks queued before this tick; those they queue wait for the next. */
    public void tick() {
        List<Runnable> due = new ArrayList<>(queued);
        queued.clear();
        due.forEach(Runnable::run);
    }
}
