/*
 * Keeps a plugin's YAML file in its data folder in step with the static fields of a subclass. The
 * constructor and reload both run loadConfig. When exists() reports no file, loadConfig creates
 * the folders and copies the bundled resource named by path through saveDefaultConfig. It then
 * loads the YAML and maps each @SerializedName field to its key. getFile caches the resolved File,
 * and saveDefaultConfig reads that cache, so getFile must run first.
 */
package net.evravio.api.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public abstract class EvravioConfig implements Config {

    private String path;
    private Plugin plugin;
    private File file;


    /**
     * Loading happens here, so creating an instance is enough to fill the subclass's static
     * fields, and the instance need not be kept.
     */
    public EvravioConfig(String path, Plugin plugin) {
        this.path = path;
        this.plugin = plugin;
        loadConfig();
    }


    @Override
    public void reload() {
        loadConfig();
    }


    @Override
    public void loadConfig() {
        if (!this.plugin.getDataFolder().exists()) this.plugin.getDataFolder().mkdirs();
        // Resolving the file here also fills this.file, which saveDefaultConfig reads directly.
        File file = getFile();
        if (!exists()) {
            File parent = file.getParentFile();
            while (!parent.exists()) {
                parent.mkdirs();
                parent = parent.getParentFile();
            }
            saveDefaultConfig();
            file = getFile();
        }
        this.file = file;



        Configuration configuration;
        try {
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.file);
        } catch (IOException e) {
            // An unreadable file leaves the fields as they are.
            e.printStackTrace();
            return;
        }

        // Static fields annotated with @SerializedName are filled from the YAML file; missing keys get the field's default written back
        Arrays.stream(getClass().getDeclaredFields()).filter(field -> field.isAnnotationPresent(SerializedName.class)).forEach(field -> {
            SerializedName annotation = field.getAnnotation(SerializedName.class);
            if (!configuration.contains(annotation.value())) {
                try {
                    // The field is static, so the object passed to get is ignored and the field's
                    // current value becomes the default; the file is saved once for each missing
                    // key.
                    configuration.set(annotation.value(), field.get(field.getType()));
                    ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, this.file);
                } catch (IllegalAccessException | IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The YAML value must be an instance of the field's declared type for cast to
                // pass, so fields use boxed types such as Integer rather than int.
                field.set(field.getType(), field.getType().cast(configuration.get(annotation.value())));
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        });
    }

    @Override
    public void saveDefaultConfig() {
        if (!file.exists()) {
            try {
                try (InputStream in = plugin.getResourceAsStream(path)) {
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = getFile();
    }

    @Override
    public File getFile() {
        if (this.file == null) {
            // For the path config.yml this resolves to config.yml inside the plugin's data folder.
            this.file = new File(getPlugin().getDataFolder() + File.separator + getPath());
        }
        return this.file;
    }

    @Override
    public Plugin getPlugin() {
        return this.plugin;
    }

    @Override
    public String getPath() {
        return this.path;
    }
}
