package net.evravio.api.config;

import java.io.File;

import net.md_5.bungee.api.plugin.Plugin;

/**
 * A config file kept in a plugin's data folder.
 */
public interface Config {

    void reload();

    void loadConfig();

    void saveDefaultConfig();

    File getFile();

    Plugin getPlugin();

    String getPath();

    default boolean exists() {
        return getFile().exists();
    }
}
