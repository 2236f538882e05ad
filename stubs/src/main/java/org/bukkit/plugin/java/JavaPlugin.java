// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.plugin.java;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** The base class of a plugin's main class. */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    /** What the server's plugin loader does before onEnable: hands in the server and plugin.yml's commands. */
    public final void init(Server server, Iterable<String> commandNames) {
        this.server = server;
        for (String name : commandNames) {
            commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, this));
        }
    }

    @Override
    public final Server getServer() {
        return server;
    }

    /** A command declared in plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public void onEnable() {
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }
}
