// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
