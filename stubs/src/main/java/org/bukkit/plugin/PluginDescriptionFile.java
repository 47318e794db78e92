// Stand-in for the Paper API: what a plug-in's plugin.yml says of it.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public PluginDescriptionFile(InputStream stream) {
        Map<String, Object> map = new Yaml().load(stream);
        // A missing key becomes the text "null" here, whereas Bukkit throws
        // InvalidDescriptionException when name, main or version is absent.
        this.name = String.valueOf(map.get("name"));
        this.main = String.valueOf(map.get("main"));
        this.version = String.valueOf(map.get("version"));
        Object declared = map.get("commands");
        if (declared instanceof Map<?, ?> declaredCommands) {
            declaredCommands.forEach((command, details) -> commands.put(String.valueOf(command),
                    details instanceof Map<?, ?> detailMap ? (Map<String, Object>) detailMap : Map.of()));
        }
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    /** Command name to its plugin.yml entries (description, usage), in file order. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }
}
