/*
 * Runs the plugin's start-up and shutdown. On enable it copies the bundled Config.yml into the
 * data folder if it is absent, loads it into a static configuration, opens the MySQL connection
 * from the Mysql.* settings, creates the table, and then registers the commands and the listener,
 * passing them the one shared SqlConnection. Every command reads the static configuration through
 * getConfiguration, which throws IOException until a load has succeeded. Command constructors read
 * their names and permissions at registration, so the configuration must be loaded before
 * LoadClass runs.
 */
package fr.obviza;

import fr.obviza.commands.ReloadConfigCMD;
import fr.obviza.commands.ReportCMD;
import fr.obviza.commands.ReportConnectCMD;
import fr.obviza.commands.ReportInfoCMD;
import fr.obviza.listeners.GlobalListener;
import fr.obviza.listeners.SqlConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Main extends Plugin {
	
    /**
     * Shared by every class through the static accessors; it stays null until reloadConfiguration
     * loads a file.
     */
    private static Configuration configuration;

    public SqlConnection sql;

    public void onEnable() {
        System.out.println("[EssentialBungeeReport] Plugin loaded");
        // This must run first because both the SqlConnection arguments and the command
        // registrations read values from the loaded configuration.
        CreateConfigs();
        try {
			sql = new SqlConnection("jdbc:mysql://",
					getConfiguration().getString("Mysql.host"),
					getConfiguration().getString("Mysql.database"),
					getConfiguration().getString("Mysql.user"),
					getConfiguration().getString("Mysql.password"));
		} catch (IOException e) {
			e.printStackTrace();
		}
        sql.connection();
        // The connection is opened before createTable so the table is created over a live
        // connection.
        sql.createTable();
        LoadClass();
    }

    public void onDisable() {
        System.out.println("");
        sql.disconnect();
    }

    public void LoadClass() {
        try {
			// Command names and permissions are fixed here, so a later config reload does not
			// rename or re-permission commands that are already registered.
			getProxy().getPluginManager().registerCommand(this, new ReportCMD(sql, getConfiguration().getString("Report.CustomCommand")));
			getProxy().getPluginManager().registerCommand(this, new ReportInfoCMD(sql, getConfiguration().getString("ReportInfo.CustomCommand")));
			// The name is fixed because the report alert's click action runs "/reportconnect".
			getProxy().getPluginManager().registerCommand(this, new ReportConnectCMD("reportconnect"));
			getProxy().getPluginManager().registerListener(this, new GlobalListener(sql));
			getProxy().getPluginManager().registerCommand(this, new ReloadConfigCMD("essentialbungeereport"));
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    public void CreateConfigs() {
        if (!getDataFolder().exists())
            getDataFolder().mkdir();
        File file = new File(getDataFolder(), "Config.yml");
        // The copy happens only when the file is absent, so a server owner's edits are never
        // overwritten.
        if (!file.exists()) {
            // Copy the default config bundled in the plugin jar
            try (InputStream in = getResourceAsStream("Config.yml")) {
                Files.copy(in, file.toPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        reloadConfiguration(file);
    }

	/**
	 * If loading throws, setConfiguration is never called, so the previously loaded configuration
	 * stays in use.
	 */
	public static void reloadConfiguration(File file) {
        try {
            setConfiguration(ConfigurationProvider.getProvider(
                    YamlConfiguration.class).load(file));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setConfiguration(Configuration configuration) {
    	Main.configuration = configuration;
    }

    public static Configuration getConfiguration() throws IOException {
        if (configuration == null) {
            throw new IOException("Config.yml existe pas !");
        }
        return configuration;
    }
}
