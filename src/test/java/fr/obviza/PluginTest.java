/*
 * Each test copies the built plugin jar into a fresh temporary folder and drops the reports table.
 * It then types player actions into a separate Java process and, once that process stops, checks
 * its printed output, the plugin's Config.yml and the table rows. start launches the process only
 * when none is running, and run clears proxy after the exit, so a later run starts a new process
 * in the same folder. That lets a test edit the config between runs. Standard output and error go
 * together into the file "output", which each new process overwrites.
 */
package fr.obviza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the packaged plugin jar in the stand-in proxy of stubs/, as the proxy loads it, against the
 * MariaDB server that db.sh starts, and reads what the players were sent and what the table holds.
 */
public class PluginTest {

	/**
	 * A join line that puts Mod on lobby holding these three permission strings, which the
	 * player's hasPermission matches exactly.
	 */
	private static final String STAFF = "join Mod lobby essentialbungeereport.report essentialbungeereport.reportinfo essentialbungeereport.reload";

	/**
	 * Relative to folder, the working directory start gives the process; the first test shows the
	 * plugin writes it on start.
	 */
	private static final String CONFIG = "plugins/EssentialBungeeReport/Config.yml";

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private File folder;
	/**
	 * Null whenever no process is running; input belongs to the same process and is replaced with
	 * it.
	 */
	private Process proxy;
	private Writer input;

	@Before
	public void setUp() throws Exception {
		folder = temp.newFolder();
		Path plugins = Files.createDirectory(folder.toPath().resolve("plugins"));
		// The jar must already be built under target/ relative to the test's working directory, or
		// the copy throws and every test fails in setup.
		Files.copy(new File("target/EssentialBungeeReport.jar").toPath(), plugins.resolve("EssentialBungeeReport.jar"));
		// Each test starts without the table, so a row can only come from the plugin acting in
		// that test.
		query("DROP TABLE IF EXISTS EssentialBungeereports");
	}

	@Test
	public void startCopiesConfigCreatesTableRegistersCommandsAndStopDisconnects() throws Exception {
		String out = run("join Alice lobby", "Alice /report", "Alice /reportinfo", "Alice /reportconnect", "Alice /essentialbungeereport");
		assertTrue(config().contains("CustomCommand: report"));
		assertTrue(out.contains("Mysql Connected"));
		assertEquals(1, query("SELECT pseudo FROM EssentialBungeereports").size());
		assertTrue(out.contains("[to Alice] Usage: /report <player> <reason>"));
		// Alice holds no permissions and /report answers with its usage, so the three denials are
		// for /reportinfo, /reportconnect and /essentialbungeereport.
		assertEquals(3, count(out, "[to Alice] You do not have permission"));
		// The disconnect line follows all command replies, so it is printed on shutdown after
		// stop.
		assertTrue(out.indexOf("Mysql Lost Connexion") > out.indexOf("You do not have permission"));
	}

	@Test
	public void loginCreatesOneRowPerPlayer() throws Exception {
		// Joining a second time must not add a second row for the same name.
		run("join Alice lobby", "quit Alice", "join Alice lobby");
		assertEquals("[Alice|0|\u00a7cNo recent reports|\u00a7cNo recent date]",
				query("SELECT pseudo, reports, lastreport, lastreportdate FROM EssentialBungeereports").toString());
	}

	@Test
	public void reportStoresAndAlertsStaff() throws Exception {
		// After the two valid reports come one without a reason, one against an offline name and
		// one against the reporter.
		String out = run("join Alice lobby", "join Bob survival", STAFF, "Alice /report Bob fly hack",
				"Alice /report Bob speed for 5$", "Alice /report Bob", "Alice /report Nobody fly", "Alice /report Alice fly");
		assertTrue(out.contains("[to Alice] You reported Bob for fly hack"));
		// The hover and click parts are how the player's text() prints the alert's events; the
		// reason ends in a space and two spaces in all.
		assertTrue(out.contains("[to Mod] [Report] Bob on survival, 1 report(s): fly hack  "
				+ "(hover: Click to join their server) (click: /reportconnect Bob)"));
		assertTrue(out.contains("[to Alice] You reported Bob for speed for 5$ \n[to Mod] [Report] Bob on survival, 2 report(s): speed for 5$  "));
		// Only the two valid reports alert Mod.
		assertEquals(2, count(out, "[Report]"));
		assertTrue(out.contains("[to Alice] Usage: /report <player> <reason>"));
		assertTrue(out.contains("[to Alice] This player is not online."));
		assertTrue(out.contains("[to Alice] You cannot report yourself."));
		List<String> rows = query("SELECT pseudo, reports, lastreport, lastreportdate FROM EssentialBungeereports ORDER BY pseudo");
		assertEquals("Alice|0|\u00a7cNo recent reports|\u00a7cNo recent date", rows.get(0));
		// The row keeps the latest reason and a date shaped like dd-MM-yyyy HH:mm:ss; the message
		// argument shows the actual row on failure.
		assertTrue(rows.get(1), rows.get(1).matches("Bob\\|2\\|speed for 5\\$ \\|\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void reportInfoShowsCountReasonAndDate() throws Exception {
		// Bob quits before /reportinfo, so the answer must come from the table and not from the
		// online players.
		String out = run("join Alice lobby", "join Bob survival", STAFF, "Alice /report Bob fly hack", "quit Bob",
				"Mod /reportinfo Bob", "Mod /reportinfo", "Mod /reportinfo Nobody", "Alice /reportinfo Bob");
		assertTrue(out.contains("[to Mod] Bob: 1 report(s)\n[to Mod] Last report: fly hack \n[to Mod] Last report date: "));
		assertTrue(out.contains("[to Mod] Usage: /reportinfo <player>"));
		assertTrue(out.contains("[to Mod] This player has never joined."));
		assertTrue(out.contains("[to Alice] You do not have permission"));
	}

	@Test
	public void reportConnectMovesStaffToTheTargetsServer() throws Exception {
		String out = run("join Bob survival", STAFF, "Mod /reportconnect Bob", "Mod /reportconnect Nobody");
		assertTrue(out.contains("Mod connected to survival"));
		assertTrue(out.contains("[to Mod] This player is not online."));
	}

	@Test
	public void reloadReadsTheChangedConfig() throws Exception {
		start(STAFF);
		// Waits at most 300 × 100 ms = 30 s for the plugin to be enabled, so Config.yml exists
		// before it is edited.
		for (int i = 0; i < 300 && !read("output").contains("Enabled plugin"); i++) {
			Thread.sleep(100);
		}
		editConfig("Usage: ", "Try ");
		// proxy is still set, so these lines go to the same process, which saw the old text before
		// /essentialbungeereport reloads it.
		String out = run("Mod /report", "Mod /essentialbungeereport", "Mod /report");
		assertTrue(out.contains("[to Mod] Usage: /report <player> <reason>\n[to Mod] Config reloaded.\n[to Mod] Try /report"));
	}

	@Test
	public void disconnectClearsTheCountOnlyWhenConfigured() throws Exception {
		run("join Alice lobby", "join Bob survival", "Alice /report Bob fly", "quit Bob");
		assertEquals("[1]", query("SELECT reports FROM EssentialBungeereports WHERE pseudo = ?", "Bob").toString());
		// The table survives between the two runs because setUp runs once per test; the new
		// process reads the edited file on start.
		editConfig("ClearReportOnQuit: false", "ClearReportOnQuit: true");
		run("join Bob survival", "quit Bob");
		assertEquals("[0]", query("SELECT reports FROM EssentialBungeereports WHERE pseudo = ?", "Bob").toString());
	}

	/** Starts the stand-in proxy in the test's folder, unless it runs already, and types the lines. */
	private void start(String... lines) throws IOException {
		if (proxy == null) {
			// The test classpath lets the child load the proxy class, the API and the driver;
			// relative paths such as plugins resolve inside folder.
			proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "StandInProxy")
					.directory(folder).redirectErrorStream(true).redirectOutput(new File(folder, "output")).start();
			input = new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8);
		}
		for (String line : lines) {
			input.write(line + "\n");
		}
		// Without flushing, the buffered lines may never reach the process.
		input.flush();
	}

	/** Types the lines, then stop, and returns all that the proxy printed. */
	private String run(String... lines) throws Exception {
		start(lines);
		start("stop");
		proxy.waitFor(60, TimeUnit.SECONDS);
		// Lets the next start launch a new process.
		proxy = null;
		return read("output");
	}

	private String config() throws IOException {
		return read(CONFIG);
	}

	/** Changes the text of the Config.yml in the plugin's data folder. */
	private void editConfig(String from, String to) throws IOException {
		Files.write(folder.toPath().resolve(CONFIG), config().replace(from, to).getBytes(StandardCharsets.UTF_8));
	}

	private String read(String file) throws IOException {
		return new String(Files.readAllBytes(folder.toPath().resolve(file)), StandardCharsets.UTF_8);
	}

	private static int count(String text, String part) {
		// The -1 limit keeps trailing empty pieces, so "x[Report]" splits into "x" and "" and
		// counts 1; "a[R]b[R]c" gives 3 pieces, so 2.
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	/** The rows that the statement returns, each as its columns joined with |. */
	private static List<String> query(String sql, String... values) throws Exception {
		List<String> rows = new ArrayList<>();
		// The server, database and account that db.sh sets up; try-with-resources closes the
		// statement and connection.
		try (Connection connection = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/reports", "reports", "reports");
				PreparedStatement statement = connection.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1.
				statement.setString(i + 1, values[i]);
			}
			// execute is false for statements without a result set, such as DROP TABLE, which then
			// give an empty list.
			if (statement.execute()) {
				ResultSet result = statement.getResultSet();
				while (result.next()) {
					List<String> columns = new ArrayList<>();
					for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
						// A NULL column becomes the text "null" once joined.
						columns.add(result.getString(i));
					}
					rows.add(String.join("|", columns));
				}
			}
		}
		return rows;
	}
}
