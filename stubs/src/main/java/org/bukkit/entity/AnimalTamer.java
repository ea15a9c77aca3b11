// Stand-in for the Paper server API (not Paper's code): who can own a tamed animal.
package org.bukkit.entity;

public interface AnimalTamer {
}
