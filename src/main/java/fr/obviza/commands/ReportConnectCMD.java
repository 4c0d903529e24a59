/*
 * Moves the sender to the server of a named online player, so staff can follow a report alert. It
 * is gated by Report.CustomPermission, the same permission that decides who receives alerts.
 */
package fr.obviza.commands;

import fr.obviza.Main;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportConnectCMD extends Command {

	public ReportConnectCMD(String name) throws IOException {
		super(name, Main.getConfiguration().getString("Report.CustomPermission"));
	}

	@Override
	public void execute(CommandSender sender, String[] args) {
		final ProxiedPlayer player = (ProxiedPlayer) sender;
		// With no arguments the command does nothing and sends no help message.
		if (args.length == 0) {
			return;
		}
		final ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);
		if (target == null) {
			try {
				player.sendMessage(new TextComponent(Main.getConfiguration().getString("Report.UnknowPlayer").replaceAll("&", "§")));
			} catch (IOException e) {
				e.printStackTrace();
			}
			return;
		}

		// The sender is connected only when exactly one argument is given; extra arguments are
		// silently ignored.
		if (args.length == 1) {
			player.connect(target.getServer().getInfo());
		}

	}

}
