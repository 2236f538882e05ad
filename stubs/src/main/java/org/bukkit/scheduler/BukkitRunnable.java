// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** A task that can schedule and cancel itself on the server's scheduler. */
public abstract class BukkitRunnable implements Runnable {
    private BukkitTask task;

    public synchronized void cancel() {
        if (task == null) throw new IllegalStateException("Not scheduled yet");
        task.cancel();
    }

    public synchronized BukkitTask runTaskLater(Plugin plugin, long delay) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        return task = plugin.getServer().getScheduler().runTaskLater(plugin, this, delay);
    }

    public synchronized BukkitTask runTaskTimer(Plugin plugin, long delay, long period) {
        if (task != null) throw new IllegalStateException("Already scheduled");
        return task = plugin.getServer().getScheduler().runTaskTimer(plugin, this, delay, period);
    }
}
