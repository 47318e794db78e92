/*
 * Loads a fixed list of named YAML files from a "config" folder inside the plugin's data folder
 * into an ordered map. Any file that is missing is first copied from the bundled default, and each
 * file is then handed back through its own accessor. load must run before any accessor or enabled
 * check, because until then the map is empty and every lookup returns null. saveAll writes each
 * loaded configuration back to the file it came from, while reload simply repeats load, so edits
 * made in memory but not saved are lost.
 */
package com.evlevo.economyx.config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginConfigManager {

    /**
     * Each entry is both a map key and a file base name: "anti-lag" becomes config/anti-lag.yml,
     * and the accessors below look up these exact strings.
     */
    private static final String[] CONFIG_FILES = {
        "wallet", "stats", "flip", "auction", "tpa", "anti-lag", "claims", "shop", "ender-chest", "combat", "sounds"
    };

    private final JavaPlugin plugin;
    /**
     * LinkedHashMap keeps the CONFIG_FILES order, so saveAll writes files in that same order.
     */
    private final Map<String, FileConfiguration> configs = new LinkedHashMap<>();

    public PluginConfigManager(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    public void load() {
        // Clearing replaces every configuration object, and callers that kept a reference from
        // before a reload still hold the old object.
        configs.clear();
        File configDir = new File(this.plugin.getDataFolder(), "config");
        // A failed mkdirs is only logged, and the loop below still runs for every file.
        if (!configDir.exists() && !configDir.mkdirs()) {
            this.plugin.getLogger().warning("Could not create config directory: " + configDir.getPath());
        }

        for (String name : CONFIG_FILES) {
            String fileName = name + ".yml";
            File file = new File(configDir, fileName);
            if (!file.exists()) {
                // Copies the jar resource at the same relative path, for example
                // "config/wallet.yml"; false means an existing file is never overwritten.
                this.plugin.saveResource("config/" + fileName, false);
            }
            this.configs.put(name, YamlConfiguration.loadConfiguration(file));
        }
    }

    public void reload() {
        load();
    }

    public void saveAll() {
        File configDir = new File(this.plugin.getDataFolder(), "config");
        for (Map.Entry<String, FileConfiguration> entry : this.configs.entrySet()) {
            File file = new File(configDir, entry.getKey() + ".yml");
            try {
                // Each file is saved in its own try block, so one failing write is logged and the
                // remaining files are still saved.
                entry.getValue().save(file);
            } catch (IOException exception) {
                this.plugin.getLogger().severe("Failed to save " + file.getName() + ": " + exception.getMessage());
            }
        }
    }

    public FileConfiguration wallet() {
        return this.configs.get("wallet");
    }

    public FileConfiguration stats() {
        return this.configs.get("stats");
    }

    public FileConfiguration flip() {
        return this.configs.get("flip");
    }

    public FileConfiguration auction() {
        return this.configs.get("auction");
    }

    public FileConfiguration tpa() {
        return this.configs.get("tpa");
    }

    public FileConfiguration antiLag() {
        return this.configs.get("anti-lag");
    }

    public FileConfiguration claims() {
        return this.configs.get("claims");
    }

    public FileConfiguration shop() {
        return this.configs.get("shop");
    }

    public FileConfiguration enderChest() {
        return this.configs.get("ender-chest");
    }

    public FileConfiguration combat() {
        return this.configs.get("combat");
    }

    public FileConfiguration sounds() {
        return this.configs.get("sounds");
    }

    public String currencySymbol() {
        // Falls back to "$" when currency.symbol is absent from wallet.yml.
        return wallet().getString("currency.symbol", "$");
    }

    public boolean isWalletEnabled() {
        return isEnabled(wallet());
    }

    public boolean isStatsEnabled() {
        return isEnabled(stats());
    }

    public boolean isFlipEnabled() {
        return isEnabled(flip());
    }

    public boolean isAuctionEnabled() {
        return isEnabled(auction());
    }

    public boolean isTpaEnabled() {
        return isEnabled(tpa());
    }

    public boolean isAntiLagEnabled() {
        return isEnabled(antiLag());
    }

    public boolean isClaimsEnabled() {
        return isEnabled(claims());
    }

    public boolean isShopEnabled() {
        return isEnabled(shop());
    }

    public boolean isEnderChestEnabled() {
        return isEnabled(enderChest());
    }

    public boolean isCombatEnabled() {
        return isEnabled(combat());
    }

    public boolean isSoundsEnabled() {
        return isEnabled(sounds());
    }

    private static boolean isEnabled(FileConfiguration config) {
        // A missing "enabled" key counts as enabled, so a file without the key turns its module
        // on.
        return config.getBoolean("enabled", true);
    }
}
