// Stand-in for the Paper server API (not Paper's code).
package org.bukkit.command;

public interface TabExecutor extends CommandExecutor, TabCompleter {
}
