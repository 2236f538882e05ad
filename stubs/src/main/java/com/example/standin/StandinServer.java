// Stand-in for Paper's server: loads a plugin jar by its plugin.yml and runs its events, tasks and commands.
package com.example.standin;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class StandinServer implements Server, PluginManager {
    final PrintStream out;
    public final StandinWorld world;
    /** What went wrong inside the plugin's handlers and tasks; the server goes on, as Paper does. */
    public final List<Throwable> errors = new ArrayList<>();
    final Map<String, StandinPlayer> players = new LinkedHashMap<>();
    private final StandinScheduler scheduler;
    private final List<Handler> handlers = new ArrayList<>();
    private JavaPlugin plugin;

    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    public StandinServer(PrintStream out) {
        this.out = out;
        this.world = new StandinWorld(this);
        this.scheduler = new StandinScheduler(this);
    }

    /** Usage: plugin jar, then a script of console lines (standard input when there is none). */
    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);
        StandinServer server = new StandinServer(out);
        server.loadPlugin(new URLClassLoader(new URL[] {Path.of(args[0]).toUri().toURL()}, StandinServer.class.getClassLoader()));
        Console console = new Console(server);
        try (BufferedReader in = args.length > 1 ? Files.newBufferedReader(Path.of(args[1]))
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) console.run(line);
        }
    }

    /** Reads plugin.yml from the loader, creates its main class, hands it the server and its commands, and enables it. */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        String main = null;
        List<String> commands = new ArrayList<>();
        boolean inCommands = false;
        try (InputStream yml = loader.getResourceAsStream("plugin.yml")) {
            if (yml == null) throw new IOException("plugin.yml not found");
            // Unlike Paper's YAML parser, this scan understands only a top-level main: line and
            // the names indented by exactly two spaces under commands:, so quoted values, other
            // indents or flow syntax are not read.
            for (String line : new String(yml.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("main:")) main = line.substring(5).trim();
                if (!line.isBlank() && !line.startsWith(" ")) inCommands = line.startsWith("commands:");
                else if (inCommands && line.matches(" {2}[\\w-]+:\\s*")) commands.add(line.trim().replace(":", ""));
            }
        }
        plugin = (JavaPlugin) Class.forName(main, true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, commands);
        plugin.onEnable();
        out.println("enabled " + main + ", commands " + commands);
        return plugin;
    }

    public StandinPlayer join(String name, Location at) {
        StandinPlayer player = new StandinPlayer(world, name, at);
        players.put(name.toLowerCase(), player);
        world.add(player);
        out.println(name + " joined at " + at);
        return player;
    }

    /** Runs the due tasks, then moves every entity, once per tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            world.tick();
        }
    }

    void fail(String what, Throwable cause) {
        errors.add(cause);
        out.println(what + ": " + cause);
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandinPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) return player;
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(players.values());
    }

    @Override
    public Entity getEntity(UUID uuid) {
        return world.entity(uuid);
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] parts = commandLine.strip().replaceFirst("^/", "").split("\\s+");
        // Only the loaded plugin's commands are looked up; Paper's built-in commands and those of
        // other plugins are refused here.
        PluginCommand command = plugin == null ? null : plugin.getCommand(parts[0]);
        if (command == null || !command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            out.println("command refused: /" + String.join(" ", parts));
            return false;
        }
        return true;
    }

    /** Finds the listener's @EventHandler methods, which then run by priority, in the order they came. */
    @Override
    public void registerEvents(Listener listener, Plugin owner) {
        // Only public methods are scanned, whereas Bukkit also takes the class's own non-public
        // methods, so a private @EventHandler runs on Paper but never here.
        for (Method method : listener.getClass().getMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info != null && method.getParameterCount() == 1) handlers.add(new Handler(listener, method, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    /** Every listener registered so far. */
    public List<Listener> listeners() {
        return handlers.stream().map(Handler::listener).distinct().toList();
    }

    /** Runs each handler whose event type the event is, skipping ignoreCancelled ones once it is cancelled. */
    @Override
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            if (h.info().ignoreCancelled() && event instanceof Cancellable c && c.isCancelled()) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException e) {
                fail("could not pass " + event.getClass().getSimpleName() + " to " + h.listener().getClass().getSimpleName(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
