// Stand-in for the Bukkit API: a plug-in's settings, read from its config.yml over the jar's as defaults.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private final Map<String, Object> values = new HashMap<>();

    public FileConfiguration(URL defaults, File file) throws IOException {
        read(defaults.openStream());
        if (file.exists())
            read(new FileInputStream(file));
    }

    private void read(InputStream in) throws IOException {
        try (InputStream yaml = in) {
            Map<String, Object> read = new Yaml().load(yaml);
            if (read != null)
                values.putAll(read);
        }
    }

    /**
     * Finds top-level keys only; Bukkit also follows dotted paths into nested sections.
     */
    public String getString(String path) {
        Object value = values.get(path);
        return value == null ? null : value.toString();
    }
}
