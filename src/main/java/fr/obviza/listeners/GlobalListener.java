/*
 * Keeps per-player report rows in step with proxy sessions through the shared SqlConnection: each
 * login ensures a row exists, and each disconnect resets the report count to 0 when the config
 * flag allows it.
 */
package fr.obviza.listeners;

import fr.obviza.Main;

import java.io.IOException;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class GlobalListener implements Listener  {
	
	private SqlConnection sql;
	
	public GlobalListener(SqlConnection sql) {
		this.sql = sql;
	}
	
	@EventHandler
	public void OnJoin(PostLoginEvent e) {
		ProxiedPlayer joueur = e.getPlayer();
		
		// createAccount checks for an existing row first, so rejoining players are not inserted
		// twice.
		sql.createAccount(joueur);
	
	}
	
	@EventHandler
	public void OnQuit(PlayerDisconnectEvent e) {
		ProxiedPlayer joueur = e.getPlayer();
		try {
			// The config is read on every disconnect; if reading throws IOException, the count is
			// left unchanged.
			if (Main.getConfiguration().getBoolean("Report.ClearReportOnQuit")) {
			     sql.setReports(joueur, 0);
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

}
