// Stand-in for the Paper server API (not Paper's code): whoever runs a command and receives messages.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

public interface CommandSender {
    void sendMessage(String message);
    void sendMessage(Component message);
    boolean hasPermission(String permission);
    String getName();
}
