/*
 * Keeps each player's money balance in a concurrent in-memory map that is loaded from wallets.yml
 * and written back through a debounced saver. Because of the saver, a burst of changes leads to
 * one delayed asynchronous write. Amounts are held at two decimal places with half-up rounding.
 * Each mutating method updates the map, requests a save, and then tells an optional listener which
 * player ids changed. Unknown players get the configured default balance on their first read, and
 * flushSave forces any pending write synchronously.
 */
package com.evlevo.economyx.wallet;

import com.evlevo.economyx.config.PluginConfigManager;
import com.evlevo.economyx.util.DebouncedYamlSaver;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class WalletManager {

    private static final int SCALE = 2;
    /**
     * 200 ticks is about ten seconds at the server's normal 20 ticks per second, counted from the
     * first change after the last write.
     */
    private static final long SAVE_DELAY_TICKS = 200L;

    private final JavaPlugin plugin;
    private final PluginConfigManager configs;
    private final File walletsFile;
    private final Map<UUID, BigDecimal> balances = new ConcurrentHashMap<>();
    private final DebouncedYamlSaver saver;
    /**
     * Optional; while null, balance changes are applied and saved without any notification.
     */
    private Consumer<Set<UUID>> balanceChangeListener;

    public WalletManager(JavaPlugin plugin, PluginConfigManager configs) {
        this.plugin = plugin;
        this.configs = configs;
        this.walletsFile = new File(plugin.getDataFolder(), "wallets.yml");
        this.saver = new DebouncedYamlSaver(plugin, this::writeToDisk, SAVE_DELAY_TICKS);
    }

    public void setBalanceChangeListener(Consumer<Set<UUID>> balanceChangeListener) {
        this.balanceChangeListener = balanceChangeListener;
    }

    /**
     * The map is cleared first, so a reload drops in-memory balances that are not on file. A
     * missing file or wallets section leaves every player at the default on next read.
     */
    public void load() {
        balances.clear();
        if (!walletsFile.exists()) {
            return;
        }

        FileConfiguration config = YamlConfiguration.loadConfiguration(walletsFile);
        ConfigurationSection section = config.getConfigurationSection("wallets");
        if (section == null) {
            return;
        }

        for (String key : section.getKeys(false)) {
            try {
                // A key that is not a UUID throws here and is skipped with a warning; an
                // unparseable balance does not throw but becomes 0.00 inside toMoney.
                UUID playerId = UUID.fromString(key);
                BigDecimal balance = toMoney(section.getString(key, "0"));
                balances.put(playerId, balance);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid wallet entry: " + key);
            }
        }
    }

    /**
     * Only marks the saver dirty; the actual write happens later on an async thread.
     */
    public void save() {
        saver.markDirty();
    }

    public void flushSave() {
        saver.flushSync();
    }

    private void writeToDisk() {
        // The write runs off the main thread while balances may still change, so it serialises a
        // fixed copy instead of iterating the live map.
        Map<UUID, BigDecimal> snapshot = Map.copyOf(balances);
        FileConfiguration config = new YamlConfiguration();
        for (Map.Entry<UUID, BigDecimal> entry : snapshot.entrySet()) {
            // Stored as plain decimal strings, so YAML keeps them as text rather than
            // floating-point numbers, and load parses them back with BigDecimal.
            config.set("wallets." + entry.getKey(), entry.getValue().toPlainString());
        }
        try {
            config.save(walletsFile);
        } catch (IOException exception) {
            plugin.getLogger().severe("Failed to save wallets: " + exception.getMessage());
        }
    }

    public BigDecimal getBalance(UUID playerId) {
        // computeIfAbsent stores the default, so merely reading a new player's balance adds them
        // to getKnownPlayerIds, though it requests no save.
        return balances.computeIfAbsent(playerId, ignored -> getDefaultBalance());
    }

    public void setBalance(UUID playerId, BigDecimal amount) {
        // Rounded to two places, e.g. 10.005 is stored as 10.01.
        balances.put(playerId, normalize(amount));
        save();
        notifyBalanceChange(playerId);
    }

    public BigDecimal addBalance(UUID playerId, BigDecimal amount) {
        BigDecimal updated = normalize(getBalance(playerId).add(amount));
        balances.put(playerId, updated);
        save();
        notifyBalanceChange(playerId);
        return updated;
    }

    /**
     * Clamps at zero instead of rejecting: 5.00 minus 8 gives -3.00, which is stored as 0.00.
     */
    public BigDecimal removeBalance(UUID playerId, BigDecimal amount) {
        BigDecimal updated = normalize(getBalance(playerId).subtract(amount));
        if (updated.compareTo(BigDecimal.ZERO) < 0) {
            updated = BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
        balances.put(playerId, updated);
        save();
        notifyBalanceChange(playerId);
        return updated;
    }

    public boolean hasBalance(UUID playerId, BigDecimal amount) {
        return getBalance(playerId).compareTo(amount) >= 0;
    }

    public boolean transfer(UUID from, UUID to, BigDecimal amount) {
        // Zero and negative amounts are refused before any balance is read or changed.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            return false;
        }
        BigDecimal normalized = normalize(amount);
        if (!hasBalance(from, normalized)) {
            return false;
        }
        // Subtract then add on fresh reads makes a self-transfer a no-op: with 10.00 and a
        // transfer of 3 to oneself, the first put stores 7.00 and the second reads it back and
        // stores 10.00.
        balances.put(from, normalize(getBalance(from).subtract(normalized)));
        balances.put(to, normalize(getBalance(to).add(normalized)));
        save();
        notifyBalanceChange(from, to);
        return true;
    }

    /**
     * Non-numeric text throws NumberFormatException to the caller; valid text is rounded, e.g.
     * "12.345" becomes 12.35.
     */
    public static BigDecimal parseAmount(String value) throws NumberFormatException {
        return normalize(new BigDecimal(value));
    }

    public String formatBalance(BigDecimal balance) {
        return formatBalanceExact(balance);
    }

    public static String formatBalanceExact(BigDecimal balance) {
        return balance.setScale(SCALE, RoundingMode.HALF_UP).toPlainString();
    }

    public static String formatBalanceShort(BigDecimal balance) {
        balance = balance.setScale(SCALE, RoundingMode.HALF_UP);
        BigDecimal abs = balance.abs();
        if (abs.compareTo(BigDecimal.valueOf(1_000L)) < 0) {
            // Below 1000 trailing zeros are dropped, so 12.50 shows as "12.5" and 100.00 as "100".
            return balance.stripTrailingZeros().toPlainString();
        }

        // Each threshold sits where the next smaller unit would round up to 1000, so 999995 gives
        // "1m" and not "1000k".
        if (abs.compareTo(BigDecimal.valueOf(999_995_000_000L)) >= 0) {
            return formatScaled(balance, new BigDecimal("1000000000000"), "t");
        }
        if (abs.compareTo(BigDecimal.valueOf(999_995_000L)) >= 0) {
            return formatScaled(balance, new BigDecimal("1000000000"), "b");
        }
        if (abs.compareTo(BigDecimal.valueOf(999_995L)) >= 0) {
            return formatScaled(balance, new BigDecimal("1000000"), "m");
        }
        // E.g. 1234.56 divides to 1.23456, rounds to 1.23 and shows "1.23k"; 999994 gives
        // "999.99k".
        return formatScaled(balance, BigDecimal.valueOf(1_000L), "k");
    }

    private static String formatScaled(BigDecimal balance, BigDecimal divisor, String suffix) {
        // The sign survives because thresholds compare the absolute value, so -2500000 shows as
        // "-2.5m".
        BigDecimal scaled = balance.divide(divisor, SCALE, RoundingMode.HALF_UP);
        return scaled.stripTrailingZeros().toPlainString() + suffix;
    }

    public Set<UUID> getKnownPlayerIds() {
        // A read-only live view of the map's keys, so it reflects players added after the call.
        return Collections.unmodifiableSet(balances.keySet());
    }

    private BigDecimal getDefaultBalance() {
        // Read from config on every first lookup, and a non-numeric setting falls back to 0.00.
        String raw = configs.wallet().getString("default-balance", "0");
        return toMoney(raw);
    }

    private static BigDecimal toMoney(String value) {
        try {
            return normalize(new BigDecimal(value));
        } catch (NumberFormatException exception) {
            return BigDecimal.ZERO.setScale(SCALE, RoundingMode.HALF_UP);
        }
    }

    private static BigDecimal normalize(BigDecimal amount) {
        return amount.setScale(SCALE, RoundingMode.HALF_UP);
    }

    private void notifyBalanceChange(UUID... playerIds) {
        if (balanceChangeListener == null) {
            return;
        }
        // copyOf tolerates duplicate ids, e.g. a transfer to oneself
        balanceChangeListener.accept(Set.copyOf(Arrays.asList(playerIds)));
    }
}
