// Stand-in for the Paper API: settings in YAML, read and written with SnakeYAML.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    /** A missing or unreadable file gives empty settings, and the problem is logged. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.loadFromString(Files.readString(file.toPath(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException exception) {
            Logger.getLogger("Server").severe("Cannot load " + file + ": " + exception);
        }
        return config;
    }

    @Override
    public void loadFromString(String contents) {
        values.clear();
        Object loaded = new Yaml().load(contents);
        if (loaded instanceof Map<?, ?> map) {
            map.forEach((key, value) -> set(String.valueOf(key), value));
        } else if (loaded != null) {
            // Bukkit throws its checked InvalidConfigurationException here; this unchecked
            // exception is caught by loadConfiguration as a RuntimeException.
            throw new IllegalArgumentException("Top level is not a map.");
        }
    }

    @Override
    public String saveToString() {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        return values.isEmpty() ? "" : new Yaml(options).dump(toMap());
    }
}
