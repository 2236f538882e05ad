// Stand-in for Paper's API (org.bukkit), written for KnightsDuel: only the members it calls.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER, SOURCE_ONLY, ALWAYS
}
