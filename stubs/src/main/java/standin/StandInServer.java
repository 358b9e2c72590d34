package standin;

import dev.zenlenix.api.ZenleNixAPI;
import dev.zenlenix.runtime.ExecutionContext;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server, a host that is not rebuilt here. It registers the LuckPerms
 * stand-in, loads the plug-in that plugin.yml names and enables it as Bukkit would, then takes
 * console lines: players joining and quitting, lp commands, and ZenleNix script lines.
 */
public final class StandInServer implements Server {

    private final Map<String, Player> online = new LinkedHashMap<>();   // by lower-case name
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager plugins = new PluginManager();
    private final LuckPermsStandIn luckPerms;   // null when started without it
    private Player scriptPlayer;                // whose script the lines are; null for the console
    private int lineNumber;

    public StandInServer(boolean withLuckPerms) throws Exception {
        Bukkit.setServer(this);
        luckPerms = withLuckPerms ? new LuckPermsStandIn() : null;
        if (luckPerms != null) luckPerms.register();
        // plugin.yml's plain "key: value" lines read as properties
        Properties description = new Properties();
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description.load(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getProperty("main"))
                .getDeclaredConstructor().newInstance();
        plugin.init(description.getProperty("name"));
        plugins.enablePlugin(plugin);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(!Arrays.asList(args).contains("--without-luckperms"));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = console.readLine()) != null && server.run(line)) {
            // each line is run by the condition
        }
        server.stop();
    }

    /** Runs one console line, then one tick; false once the line is stop. */
    public boolean run(String line) {
        lineNumber++;
        String text = line.trim();
        String[] words = text.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            if (text.equals("stop")) return false;
            if (text.isEmpty() || text.startsWith("#")) return true;
            switch (words[0]) {
                case "join" -> {
                    Player player = new Player(rest);
                    online.put(rest.toLowerCase(Locale.ROOT), player);
                    if (luckPerms != null) luckPerms.join(player.getUniqueId(), rest);
                }
                case "quit" -> online.remove(rest.toLowerCase(Locale.ROOT));
                case "as" -> {
                    scriptPlayer = rest.equals("console") ? null : getPlayerExact(rest);
                    if (scriptPlayer == null && !rest.equals("console")) {
                        throw new IllegalArgumentException(rest + " is not online");
                    }
                }
                case "lp" -> {
                    if (luckPerms == null) throw new IllegalStateException("LuckPerms is not running");
                    luckPerms.command(rest);
                }
                default -> ZenleNixAPI.run(new ExecutionContext(scriptPlayer, "console", lineNumber), text);
            }
        } catch (RuntimeException e) {
            System.out.println("[ERROR] " + e.getMessage());
        }
        scheduler.tick();
        return true;
    }

    /** Disables the plug-ins, then unregisters LuckPerms. */
    public void stop() throws ReflectiveOperationException {
        plugins.disablePlugins();
        if (luckPerms != null) luckPerms.unregister();
    }

    @Override
    public Collection<Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public PluginManager getPluginManager() {
        return plugins;
    }
}
