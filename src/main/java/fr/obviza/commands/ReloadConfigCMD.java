/*
 * Adds a command that reloads Config.yml into the shared configuration. Its permission is read
 * from ReloadConfig.CustomPermission when the command is built.
 */
package fr.obviza.commands;

import fr.obviza.Main;

import java.io.File;
import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReloadConfigCMD extends Command {

	public ReloadConfigCMD(String name) throws IOException {
		super(name, Main.getConfiguration().getString("ReloadConfig.CustomPermission"));
	}
	
	/**
	 * The file is resolved through the plugin manager under the plugin name
	 * "EssentialBungeeReport".
	 */
	private final File file = new File(ProxyServer.getInstance().getPluginManager().getPlugin("EssentialBungeeReport").getDataFolder(), "Config.yml");

	@Override
	public void execute(CommandSender sender, String[] args) {
		final ProxiedPlayer joueur = (ProxiedPlayer) sender;
		try {
			// The success message is read from the configuration as it stood before the reload.
			joueur.sendMessage(new TextComponent(Main.getConfiguration().getString("ReportConfig.SuccessMessage").replaceAll("&", "§")));
			Main.reloadConfiguration(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
