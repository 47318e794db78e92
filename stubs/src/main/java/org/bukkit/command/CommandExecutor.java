// Stand-in for the Paper API: runs a plug-in's command.
package org.bukkit.command;

import org.jetbrains.annotations.NotNull;

public interface CommandExecutor {

    /** A false result makes the host show the command's usage. */
    boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label,
                      @NotNull String[] args);
}
