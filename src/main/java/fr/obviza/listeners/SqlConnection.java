/*
 * Wraps one JDBC connection and the EssentialBungeereports table, which keeps a report count, last
 * report text and last report date for each player name. connection() must run before any query,
 * and createTable() before rows are read or written, since every method uses the connection field
 * directly. Each method prepares, runs and closes its own statement and matches rows by the pseudo
 * column. On SQLException it prints the stack trace and returns 0, "" or false instead of
 * throwing. Methods taking a ProxiedPlayer use its name, while the Offline variants take the name
 * as a string.
 */
package fr.obviza.listeners;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.md_5.bungee.api.connection.ProxiedPlayer;

public class SqlConnection {
	
	/**
	 * Stays null until connection() succeeds, and isConnected() reports only whether it is
	 * non-null.
	 */
	private Connection connection;
	private String urlbase;
	private String host;
	private String database;
	private String user;
	private String pass;
	
	public SqlConnection(String urlbase, String host, String database, String user, String pass) {
		this.urlbase = urlbase;
		this.host = host;
		this.database = database;
		this.user = user;
		this.pass = pass;
	}
	
	public void connection() {
		if (!isConnected()) {
			try {
				connection = DriverManager.getConnection(urlbase + host + "/" + database, user, pass);
				System.out.println("[EssentialBungeeReport] Mysql Connected !");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public void disconnect() {
		if (isConnected()) {
			try {
				connection.close();
				System.out.println("[EssentialBungeeReport] Mysql Lost Connexion");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	public boolean isConnected() {
		if (connection != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Inserts a row only when hasAccount finds none. New rows start at 0 reports with placeholder
	 * texts for the last report and its date. Because a failed lookup returns false, a query error
	 * leads to an insert attempt.
	 */
	public void createAccount(ProxiedPlayer player) {
		if (!hasAccount(player)) {
			PreparedStatement q;
			try {
				q = connection.prepareStatement("INSERT INTO EssentialBungeereports(pseudo,reports,lastreport,lastreportdate) VALUES (?,?,?,?)");
				q.setString(1, player.getName().toString());
				q.setInt(2, 0);
				q.setString(3, "\u00a7cNo recent reports");
				q.setString(4, "\u00a7cNo recent date");
				q.execute();
				q.close();
				System.out.println("[EssentialBungeeReport] User " + player + " is now registered in the database");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * IF NOT EXISTS lets this run on every start without error. The id column is the only key, so
	 * pseudo is not unique at the database level.
	 */
	public void createTable() {
		PreparedStatement q;
		try {
			q = connection.prepareStatement("CREATE TABLE IF NOT EXISTS`EssentialBungeereports` ( `id` INT(11) NOT NULL AUTO_INCREMENT , `pseudo` VARCHAR(255) NOT NULL , `reports` INT(11) NOT NULL , `lastreport` VARCHAR(255) NOT NULL , `lastreportdate` VARCHAR(255) NOT NULL , PRIMARY KEY (`id`))");
			q.execute();
			q.close();
		}catch (SQLException e) {
			e.printStackTrace();			
		}
	}
	
	/**
	 * Returns true when at least one row has this name, and false when none does or the query
	 * fails.
	 */
	public boolean hasAccount(ProxiedPlayer player)  {
		PreparedStatement q;
		try {
			q = connection.prepareStatement("SELECT pseudo FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player.getName().toString());
			ResultSet resultat = q.executeQuery();
			boolean hasAccount = resultat.next();
			q.close();
			return hasAccount;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public boolean hasAccountOffline(String player)  {
		PreparedStatement q;
		try {
			q = connection.prepareStatement("SELECT pseudo FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player);
			ResultSet resultat = q.executeQuery();
			boolean hasAccountOffline = resultat.next();
			q.close();
			return hasAccountOffline;
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns 0 both for a player with no row and for a failed query, so callers cannot tell these
	 * apart from a real zero.
	 */
	public int getReports(ProxiedPlayer player) {
		PreparedStatement q;
		ResultSet rs;
		int reports = 0;
		try {
			q = connection.prepareStatement("SELECT reports FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player.getName().toString());
			
			rs = q.executeQuery();
			// If several rows share the name, the value from the last row read wins.
			while(rs.next()) {
				reports = rs.getInt("reports");
			}
			q.close();	
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reports;
	}
	
	public int getreportsOffline(String player) {
		PreparedStatement q;
		ResultSet rs;
		int reports = 0;
		try {
			q = connection.prepareStatement("SELECT reports FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player);
			
			rs = q.executeQuery();
			while(rs.next()) {
				reports = rs.getInt("reports");
			}
			q.close();	
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return reports;
	}
	
	/**
	 * Gives "" when there is no row or the query fails.
	 */
	public String getlastReport(ProxiedPlayer player) {
		PreparedStatement q;
		ResultSet rs;
		String lastreport = "";
		try {
			q = connection.prepareStatement("SELECT lastreport FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player.getName().toString());
			
			rs = q.executeQuery();
			while(rs.next()) {
				lastreport = rs.getString("lastreport");
			}
			q.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return lastreport;
	}
	
	/**
	 * Unlike the other ProxiedPlayer getters, this one takes the name as a string, so it also
	 * serves players who are not online.
	 */
	public String getlastReportDate(String player) {
		PreparedStatement q;
		ResultSet rs;
		String lastreportdate = "";
		try {
			q = connection.prepareStatement("SELECT lastreportdate FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player); 
			
			
			rs = q.executeQuery();
			while(rs.next()) {
				lastreportdate = rs.getString("lastreportdate");
			}
			q.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return lastreportdate;
	}
	
	public String getlastReportOffline(String player) {
		PreparedStatement q;
		ResultSet rs;
		String lastreport = "";
		try {
			q = connection.prepareStatement("SELECT lastreport FROM EssentialBungeereports WHERE pseudo = ?");
			q.setString(1, player);
			
			rs = q.executeQuery();
			while(rs.next()) {
				lastreport = rs.getString("lastreport");
			}
			q.close();
		}catch (SQLException e) {
			e.printStackTrace();
		}
		return lastreport;
	}
	
	/**
	 * Read-then-write in two statements: with 3 stored and amount 2, it reads 3 and writes 5. A
	 * player without a row reads as 0, and the update then matches nothing.
	 */
	public void addReports(ProxiedPlayer player, int amount) {
		int reports = getReports(player);
		int newreports = reports + amount;
		PreparedStatement q;
		try {
			q = connection.prepareStatement("UPDATE EssentialBungeereports SET reports = ? WHERE pseudo = ?");
			q.setInt(1, newreports);
			q.setString(2, player.getName().toString());
			
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void removeReports(ProxiedPlayer player, int amount) {
		int reports = getReports(player);
		int newreports = reports - amount;
		// Nothing is written when the result would be zero or less: with 3 stored, removing 3
		// gives 0 and the count stays at 3, while removing 1 writes 2. Use setReports(player, 0)
		// to clear.
		if (newreports <= 0 ) {
			return;
		}
		PreparedStatement q;
		try {
			q = connection.prepareStatement("UPDATE EssentialBungeereports SET reports = ? WHERE pseudo = ?");
			q.setInt(1, newreports);
			q.setString(2, player.getName().toString());
			
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setReports(ProxiedPlayer player, int amount) {
		// Negative amounts are ignored, and 0 is accepted, which is how the disconnect reset
		// clears a count.
		if (amount < 0) {
			return;
		}
		PreparedStatement q;
		try {
			q = connection.prepareStatement("UPDATE EssentialBungeereports SET reports = ? WHERE pseudo = ?");
			q.setInt(1, amount);
			q.setString(2, player.getName().toString());
			
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setlastReport(ProxiedPlayer player, String message) {
		// A null message leaves the stored text unchanged.
		if (message == null) {
			return;
		}
		PreparedStatement q;
		try {
			q = connection.prepareStatement("UPDATE EssentialBungeereports SET lastreport = ? WHERE pseudo = ?");
			q.setString(1, message);
			q.setString(2, player.getName().toString());
			
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void setlastReportDate(ProxiedPlayer player) {
        Date now = new Date();
        // The timestamp is day-month-year followed by 24-hour time, in the JVM's default time
        // zone, and is stored as text in a VARCHAR column.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        String newlastreportdate = format.format(now);
		if (newlastreportdate == null) {
			return;
		}
		PreparedStatement q;
		try {
			q = connection.prepareStatement("UPDATE EssentialBungeereports SET lastreportdate = ? WHERE pseudo = ?");
			q.setString(1, newlastreportdate);
			q.setString(2, player.getName().toString());
			
			q.executeUpdate();
			q.close();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
