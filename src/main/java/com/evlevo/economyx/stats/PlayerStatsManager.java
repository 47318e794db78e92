/*
 * Keeps each player's first-join time, accumulated playtime and last known name in memory, loads
 * them from player-stats.yml in the plugin data folder, and writes them back through a
 * DebouncedYamlSaver. Joining opens a session by recording its start time; quitting adds the
 * elapsed whole seconds to the stored playtime and requests a save. getPlaytimeSeconds counts live
 * sessions, but they are stored only at quit. Records are immutable and replaced in the map on
 * each change.
 */
package com.evlevo.economyx.stats;

import com.evlevo.economyx.util.DebouncedYamlSaver;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class PlayerStatsManager {

    /**
     * Delay in ticks handed to the DebouncedYamlSaver together with writeToDisk.
     */
    private static final long SAVE_DELAY_TICKS = 200L;

    private final JavaPlugin plugin;
    private final File statsFile;
    private final Map<UUID, PlayerStatsRecord> records = new ConcurrentHashMap<>();
    /**
     * Start time of each online player's current session; it is not saved, so a session counts
     * toward stored playtime only once handleQuit runs.
     */
    private final Map<UUID, Long> sessionStartMillis = new ConcurrentHashMap<>();
    private final DebouncedYamlSaver saver;

    public PlayerStatsManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.statsFile = new File(plugin.getDataFolder(), "player-stats.yml");
        this.saver = new DebouncedYamlSaver(plugin, this::writeToDisk, SAVE_DELAY_TICKS);
    }

    public void load() {
        // Records are cleared first, so a missing file or a missing players section leaves the
        // manager empty.
        records.clear();
        if (!statsFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(statsFile);
        ConfigurationSection section = config.getConfigurationSection("players");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            try {
                // A key that is not a UUID throws IllegalArgumentException and is logged and
                // skipped without stopping the loop; missing numeric fields read as 0.
                UUID playerId = UUID.fromString(key);
                PlayerStatsRecord record = new PlayerStatsRecord(
                        section.getLong(key + ".first-join"),
                        section.getLong(key + ".playtime-seconds"),
                        section.getString(key + ".last-known-name", "Unknown")
                );
                records.put(playerId, record);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid stats entry: " + key);
            }
        }
    }

    public void save() {
        // Only marks the data dirty; the write itself goes through the saver, which was given
        // writeToDisk.
        saver.markDirty();
    }

    public void flushSave() {
        saver.flushSync();
    }

    private void writeToDisk() {
        // Iterates a copy so the map can keep changing while the file is built; the file is
        // rewritten from memory as a whole.
        Map<UUID, PlayerStatsRecord> snapshot = Map.copyOf(records);
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, PlayerStatsRecord> entry : snapshot.entrySet()) {
            String path = "players." + entry.getKey();
            PlayerStatsRecord record = entry.getValue();
            config.set(path + ".first-join", record.firstJoinMillis());
            config.set(path + ".playtime-seconds", record.playtimeSeconds());
            config.set(path + ".last-known-name", record.lastKnownName());
        }

        try {
            config.save(statsFile);
        } catch (IOException exception) {
            // A failed write is logged, not rethrown, and the in-memory records are left as they
            // were.
            plugin.getLogger().severe("Failed to save player stats: " + exception.getMessage());
        }
    }

    public void handleJoin(Player player) {
        UUID playerId = player.getUniqueId();
        PlayerStatsRecord record = records.get(playerId);
        if (record == null) {
            // Only a player with no record gets a first-join time, so a later join keeps the
            // original time and only refreshes the name.
            record = new PlayerStatsRecord(System.currentTimeMillis(), 0L, player.getName());
            records.put(playerId, record);
        } else {
            record = record.withLastKnownName(player.getName());
            records.put(playerId, record);
        }
        // Overwrites any earlier start for the same player.
        sessionStartMillis.put(playerId, System.currentTimeMillis());
    }

    public void handleQuit(Player player) {
        UUID playerId = player.getUniqueId();
        // Removing the start time makes a quit without a matching join, or a second quit, do
        // nothing.
        Long startedAt = sessionStartMillis.remove(playerId);
        if (startedAt == null) {
            return;
        }

        // Integer division drops partial seconds: a 125,900 ms session adds 125 seconds, and a
        // negative difference from a clock change adds 0.
        long sessionSeconds = Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        // Covers a player whose record vanished during the session, for example after load cleared
        // the map.
        PlayerStatsRecord record = records.computeIfAbsent(
                playerId,
                ignored -> new PlayerStatsRecord(System.currentTimeMillis(), 0L, player.getName())
        );
        records.put(playerId, record.withPlaytimeSeconds(record.playtimeSeconds() + sessionSeconds));
        save();
    }

    public long getPlaytimeSeconds(UUID playerId) {
        PlayerStatsRecord record = records.get(playerId);
        // Stored playtime plus the live session: 3,600 stored seconds and 90 seconds online give
        // 3,690.
        long total = record == null ? 0L : record.playtimeSeconds();
        Long startedAt = sessionStartMillis.get(playerId);
        if (startedAt != null) {
            total += Math.max(0L, (System.currentTimeMillis() - startedAt) / 1000L);
        }
        return total;
    }

    public long getFirstJoinMillis(UUID playerId) {
        PlayerStatsRecord record = records.get(playerId);
        // 0 stands for an unknown first join; formatJoinDate shows it as Unknown and the join-date
        // leaderboard leaves it out.
        return record == null ? 0L : record.firstJoinMillis();
    }

    public String getLastKnownName(UUID playerId) {
        PlayerStatsRecord record = records.get(playerId);
        return record == null ? "Unknown" : record.lastKnownName();
    }

    public Map<UUID, PlayerStatsRecord> getRecords() {
        return Map.copyOf(records);
    }

    record PlayerStatsRecord(long firstJoinMillis, long playtimeSeconds, String lastKnownName) {
        PlayerStatsRecord withPlaytimeSeconds(long value) {
            return new PlayerStatsRecord(firstJoinMillis, value, lastKnownName);
        }

        PlayerStatsRecord withLastKnownName(String name) {
            return new PlayerStatsRecord(firstJoinMillis, playtimeSeconds, name);
        }
    }
}
