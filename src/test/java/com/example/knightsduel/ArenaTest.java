package com.example.knightsduel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.example.standin.Console;
import com.example.standin.StandinPlayer;
import com.example.standin.StandinServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.junit.jupiter.api.AfterEach;

/**
 * Each test gets a fresh stand-in server with the plugin loaded from plugin.yml, as Paper loads
 * it, and drives it with console lines.
 */
public abstract class ArenaTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    protected final StandinServer server = new StandinServer(new PrintStream(output, true, StandardCharsets.UTF_8));
    private final Console console = new Console(server);
    protected final KnightsDuelPlugin plugin = load();

    private KnightsDuelPlugin load() {
        try {
            return (KnightsDuelPlugin) server.loadPlugin(getClass().getClassLoader());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected void run(String... lines) {
        for (String line : lines) console.run(line);
    }

    /** Everything the server printed so far. */
    protected String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    protected StandinPlayer player(String name) {
        return (StandinPlayer) server.world.named(name);
    }

    /** Sneak, right-click the given number of times, and stand up again. */
    protected void cycle(String name, int times) {
        run("sneak " + name);
        for (int i = 0; i < times; i++) run("rightclick " + name);
        run("unsneak " + name);
    }

    /** Casts the selected spell with F, then cycles and casts twice more. */
    protected void castAllThree(String name) {
        run("swap " + name);
        for (int i = 0; i < 2; i++) {
            cycle(name, 1);
            run("swap " + name);
        }
    }

    protected Material holding(String name) {
        return player(name).getInventory().getItemInMainHand().getType();
    }

    /** The amplifier of the entity's active effect of the type, or -1 without one. */
    protected int effect(String name, PotionEffectType type) {
        PotionEffect effect = ((LivingEntity) server.world.named(name)).getPotionEffect(type);
        return effect == null ? -1 : effect.getAmplifier();
    }

    protected double health(String name) {
        return ((LivingEntity) server.world.named(name)).getHealth();
    }

    protected List<String> told(String name) {
        return player(name).messages;
    }

    /** The last thing the player was told. */
    protected String lastTold(String name) {
        List<String> messages = told(name);
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    protected float gauge(String name) {
        return new AuraProfile(player(name)).getGauge();
    }

    protected void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @AfterEach
    void nothingWentWrong() {
        assertEquals(List.of(), server.errors);
        assertFalse(output().contains("cannot do that"), output());
    }
}
