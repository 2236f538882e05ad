// Stand-in for Paper's API (com.destroystokyo.paper), written for KnightsDuel: only the members it calls.
package com.destroystokyo.paper.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.player.PlayerEvent;

/** Fired when a player jumps off the ground. */
public class PlayerJumpEvent extends PlayerEvent implements Cancellable {
    private boolean cancelled;

    public PlayerJumpEvent(Player player) {
        super(player);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        cancelled = cancel;
    }
}
