// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

/** Whoever can send a command and be told things: Adventure's sendMessage and showTitle come with Audience. */
public interface CommandSender extends Audience {
    void sendMessage(String message);

    String getName();
}
