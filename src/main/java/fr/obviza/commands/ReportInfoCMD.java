/*
 * Shows the stored report data for a player name, which may be offline. Each line of
 * ReportInfo.MessageList is sent with the %name%, %totalreport%, %lastreport% and %lastreportdate%
 * placeholders filled in from SQL lookups by name.
 */
package fr.obviza.commands;

import fr.obviza.Main;
import fr.obviza.listeners.SqlConnection;

import java.io.IOException;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class ReportInfoCMD extends Command {
	
	private SqlConnection sql;

	public ReportInfoCMD(SqlConnection sql, String name) throws IOException {
		super(name, Main.getConfiguration().getString("ReportInfo.CustomPermission"));
		this.sql = sql;
	}
	

	@Override
	public void execute(CommandSender sender, String[] args) {
        final ProxiedPlayer player = (ProxiedPlayer) sender;

		// There is no return here, but an empty argument list cannot match the single-argument
		// check below, so only the help text is sent.
		if(args.length < 1) {
			try {
				player.sendMessage(new TextComponent(Main.getConfiguration().getString("ReportInfo.Help").replaceAll("&", "§").replaceAll("%command%", Main.getConfiguration().getString("ReportInfo.CustomCommand"))));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

        // Two or more arguments produce no output at all.
        if (args.length == 1) {
            final ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[0]);

            // The existence check goes to the database by name, so players who have left the proxy
            // can still be looked up.
            if(!sql.hasAccountOffline(args[0])) {
            	try {
					player.sendMessage(new TextComponent(Main.getConfiguration().getString("ReportInfo.UnknowPlayer").replaceAll("&", "§")));
				} catch (IOException e) {
					e.printStackTrace();
				}
            	return;
            }
            
            if(sql.hasAccountOffline(args[0])) {
	            	try {
						for(String msg : Main.getConfiguration().getStringList("ReportInfo.MessageList")) {
							// The lookups run inside the loop, so each message line costs three
							// SQL queries.
							String totalreport = sql.getreportsOffline(args[0])+"";
							// %lastreport% uses replace, so a stored reason containing $ is
							// inserted literally.
							player.sendMessage(new TextComponent(msg.replaceAll("&", "§").replaceAll("%name%", args[0]).replaceAll("%totalreport%", totalreport)
									.replace("%lastreport%", sql.getlastReportOffline(args[0])).replaceAll("%lastreportdate%", sql.getlastReportDate(args[0]))));
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
	            	return;
                }

            try {
				for(String msg : Main.getConfiguration().getStringList("ReportInfo.MessageList")) {
					String totalreport = sql.getReports(target)+"";
					player.sendMessage(new TextComponent(msg.replaceAll("&", "§").replaceAll("%name%", target.toString()).replaceAll("%totalreport%", totalreport)
							.replace("%lastreport%", sql.getlastReport(target)).replaceAll("%lastreportdate%", sql.getlastReportDate(target.toString()))));
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
		
	}

}
