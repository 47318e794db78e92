// Stand-in for the Paper API: the server's players, worlds, scheduler, events and scoreboards, plus
// the output sink through which the stand-in host shows what players see.
package org.bukkit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

/**
 * Unlike Paper, where Server is an interface, this is a class that the host fills through
 * addWorld, addPlayer and removePlayer.
 */
public class Server {

    private final Consumer<String> output;
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScoreboardManager scoreboardManager = new ScoreboardManager();
    private final Map<UUID, Player> onlinePlayers = new LinkedHashMap<>();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Map<String, World> worlds = new LinkedHashMap<>();

    public Server(Consumer<String> output) {
        this.output = output;
    }

    /** Host side: one line a player would see or the host would log. */
    public void print(String line) {
        synchronized (output) {
            output.accept(line);
        }
    }

    /** Host side: names of players who have joined, so offline players keep their names. */
    public Map<UUID, String> knownNames() {
        return knownNames;
    }

    public void addWorld(World world) {
        worlds.put(world.getName(), world);
    }

    public void addPlayer(Player player) {
        onlinePlayers.put(player.getUniqueId(), player);
        knownNames.put(player.getUniqueId(), player.getName());
    }

    public void removePlayer(Player player) {
        onlinePlayers.remove(player.getUniqueId());
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public Player getPlayer(UUID id) {
        return onlinePlayers.get(id);
    }

    public Player getPlayerExact(String name) {
        for (Player player : onlinePlayers.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = onlinePlayers.get(id);
        if (online != null) {
            return online;
        }
        String name = knownNames.get(id);
        return new OfflinePlayer() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public UUID getUniqueId() {
                return id;
            }

            @Override
            public Player getPlayer() {
                return Server.this.getPlayer(id);
            }

            @Override
            public boolean isOnline() {
                return getPlayer() != null;
            }
        };
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(onlinePlayers.values());
    }

    public World getWorld(String name) {
        return worlds.get(name);
    }

    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(owner, size, title);
    }

    /**
     * Prints one summary line instead of messaging each player, and counts every online player;
     * Paper sends the message to each holder of the broadcast permission and returns that count.
     */
    public int broadcast(Component message) {
        print("[broadcast] " + PlainTextComponentSerializer.plainText().serialize(message));
        return onlinePlayers.size();
    }
}
