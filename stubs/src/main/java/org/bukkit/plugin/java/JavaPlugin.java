package org.bukkit.plugin.java;

import java.util.logging.LogRecord;
import java.util.logging.Logger;

/** Stand-in for Bukkit's base class of plug-ins. */
public abstract class JavaPlugin {

    private Logger logger;

    /** The server's loader names the plug-in after its plugin.yml; its log lines show that name. */
    public final void init(String name) {
        logger = new Logger(name, null) {
            @Override
            public void log(LogRecord record) {
                System.out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
            }
        };
    }

    public Logger getLogger() {
        return logger;
    }

    public void onEnable() {}

    public void onDisable() {}
}
