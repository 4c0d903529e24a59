/*
 * Handles a report in the form "<command> <player> <reason...>". It checks that the target is
 * online and is not the sender. It then updates the target's stored count, last reason and date,
 * confirms the report to the sender, and sends a hover-and-click alert to each online player who
 * holds Report.CustomPermission.
 */
package fr.obviza.commands;

import fr.obviza.Main;
import fr.obviza.listeners.SqlConnection;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportCMD extends Command {
	
	private SqlConnection sql;

	/**
	 * No permission is passed to super, so any sender may run it; the name comes from
	 * Report.CustomCommand.
	 */
	public ReportCMD(SqlConnection sql, String name) throws IOException {
		super(name);
		this.sql = sql;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void execute(CommandSender sender, String[] args) {
		final ProxiedPlayer joueur = (ProxiedPlayer) sender;

        // With fewer than two arguments no reason can be given, so only the help text is sent.
        if (args.length < 2) {
            try {
				joueur.sendMessage(new TextComponent(Main.getConfiguration().getString("Report.Help").replaceAll("&", "§").replaceAll("%command%", Main.getConfiguration().getString("Report.CustomCommand"))));
			} catch (IOException e) {
				e.printStackTrace();
			}
            return;
        }

        if (args.length >= 2) {
            // The proxy lookup finds only online players, so a name that is offline ends up at the
            // UnknowPlayer message.
            final ProxiedPlayer cheater = ProxyServer.getInstance().getPlayer(args[0]);
            // The reason joins every argument after the name, each followed by a space; for
            // example, args ["Steve","fly","hack"] gives "fly hack ".
            StringBuilder builder = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
            	builder.append(args[i] + " ");
            }
            String reason = builder.toString();

            if (cheater == null) {
                try {
					joueur.sendMessage(new TextComponent(Main.getConfiguration().getString("Report.UnknowPlayer").replaceAll("&", "§")));
				} catch (IOException e) {
					e.printStackTrace();
				}
                return;
            }

            // Compares the found player with the sender by reference.
            if (cheater == joueur) {
                try {
					joueur.sendMessage(new TextComponent(Main.getConfiguration().getString("Report.ReportYourselfMessage").replaceAll("&", "§")));
				} catch (IOException e) {
					e.printStackTrace();
				}
                return;
            }
            	
            // The count is increased before the alerts are built, so the total that getReports
            // reads below already includes this report.
            sql.addReports(cheater, 1);
            sql.setlastReport(cheater, reason);
            sql.setlastReportDate(cheater);
            try {
    			// The reason is inserted with replace, not replaceAll, so characters such as $ or
    			// \ in the player's text are taken literally rather than as regex replacement
    			// syntax.
    			joueur.sendMessage(new TextComponent(Main.getConfiguration().getString("Report.SuccessMessage").replaceAll("&", "§").replaceAll("%player%", cheater.getName()).replace("%reason%", reason)));
    		} catch (IOException e1) {
    			e1.printStackTrace();
    		}
                
            for (final ProxiedPlayer proxiedPlayer : ProxyServer.getInstance().getPlayers()) {
				try {
					// The permission is read again for every online player, so a reloaded
					// permission applies to alerts without re-registering anything.
					if (proxiedPlayer.hasPermission(Main.getConfiguration().getString("Report.CustomPermission"))) {
						// The total is fetched once per recipient inside the loop, which means one
						// SQL read per staff member.
						String totalreport = sql.getReports(cheater) + "";

						// %server% is the reported player's current server, taken when the report
						// is made.
						TextComponent report = new TextComponent(
								Main.getConfiguration().getString("Report.ReportMessage").replaceAll("&", "§")
										.replaceAll("%player%", cheater.getName())
										.replaceAll("%server%", cheater.getServer().getInfo().getName())
								.replaceAll("%totalreport%", totalreport)
								.replace("%reason%", reason));
						
						report.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
								new ComponentBuilder(Main.getConfiguration().getString("Report.HoverMessage").replaceAll("&", "§")).create()));
						// Clicking the alert sends the staff member to the reported player's server
						report.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/reportconnect " + cheater));

						proxiedPlayer.sendMessage(report);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
        }
	}

}
