// Stand-in for the proxy (BungeeCord), which no registry here serves; only its API is. It loads the
// plugin jars of ./plugins through the API's own PluginManager, as the proxy does, and plays the
// players typed on standard input:
//   join <name> <server> [<permission>...] | <name> /<command> [<arg>...] | quit <name> | stop
// Only what the plugin and the PluginManager call has a body; every other member throws.

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.hover.content.Text;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	private final Logger logger = Logger.getLogger("Proxy");
	private final PluginManager pluginManager = new PluginManager(this);
	private final Map<String, ProxiedPlayer> players = new LinkedHashMap<>();

	public static void main(String[] args) throws IOException {
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		proxy.pluginManager.detectPlugins(proxy.getPluginsFolder());
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.equals("stop")) {
			String[] words = line.split(" ");
			if (words[0].equals("join")) {
				ProxiedPlayer player = player(words[1], words[2], Arrays.asList(words).subList(3, words.length));
				proxy.players.put(words[1], player);
				proxy.pluginManager.callEvent(new PostLoginEvent(player, null, (event, error) -> { }));
			} else if (words[0].equals("quit")) {
				proxy.pluginManager.callEvent(new PlayerDisconnectEvent(proxy.players.get(words[1])));
				proxy.players.remove(words[1]);
			} else {
				proxy.pluginManager.dispatchCommand(proxy.players.get(words[0]), line.substring(words[0].length() + 2));
			}
		}
		for (Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
	}

	private static ProxiedPlayer player(String name, String server, List<String> permissions) {
		ServerInfo[] current = {stub(ServerInfo.class, (self, method, args) -> {
			if (method.getName().equals("getName")) return server;
			throw unsupported(method);
		})};
		Server connection = stub(Server.class, (self, method, args) -> {
			if (method.getName().equals("getInfo")) return current[0];
			throw unsupported(method);
		});
		return stub(ProxiedPlayer.class, (self, method, args) -> {
			switch (method.getName()) {
			case "getName": case "toString": return name;
			case "hasPermission": return permissions.contains(args[0]);
			case "getServer": return connection;
			case "sendMessage":
				// Messages are printed to standard output with the recipient's name, where
				// BungeeCord sends them to the player's client.
				System.out.println("[to " + name + "] " + text(args[0]));
				return null;
			case "connect":
				// The move happens at once and cannot fail here, whereas BungeeCord connects
				// asynchronously and may refuse or fail the connection.
				current[0] = (ServerInfo) args[0];
				System.out.println(name + " connected to " + current[0].getName());
				return null;
			default: throw unsupported(method);
			}
		});
	}

	/** The message as a player reads it, then what hovering and clicking it give. */
	private static String text(Object message) {
		if (!(message instanceof BaseComponent)) return message.toString();
		BaseComponent component = (BaseComponent) message;
		String text = ChatColor.stripColor(component.toPlainText());
		if (component.getHoverEvent() != null) {
			Object hover = ((Text) component.getHoverEvent().getContents().get(0)).getValue();
			text += " (hover: " + ChatColor.stripColor(BaseComponent.toPlainText((BaseComponent[]) hover)) + ")";
		}
		if (component.getClickEvent() != null) {
			text += " (click: " + component.getClickEvent().getValue() + ")";
		}
		return text;
	}

	private static <T> T stub(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
	}

	private static UnsupportedOperationException unsupported(Method method) {
		return new UnsupportedOperationException(method.toString());
	}

	private static UnsupportedOperationException unsupported() {
		return new UnsupportedOperationException();
	}

	@Override public PluginManager getPluginManager() { return pluginManager; }
	@Override public File getPluginsFolder() { return new File("plugins"); }
	@Override public Logger getLogger() { return logger; }
	@Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	@Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	/**
	 * Every key gives the same permission text and the arguments are ignored, unlike BungeeCord,
	 * which looks the key up in its message bundle and formats it.
	 */
	@Override public String getTranslation(String name, Object... args) { return "You do not have permission to use this command."; }
	/**
	 * No command is ever disabled here, unlike BungeeCord, which reads the list from its
	 * configuration.
	 */
	@Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	@Override public ProxyConfig getConfig() {
		return stub(ProxyConfig.class, (self, method, args) -> {
			// Only isLogCommands answers, always false; any other configuration call throws.
			if (method.getName().equals("isLogCommands")) return false;
			throw unsupported(method);
		});
	}

	@Override public String getName() { throw unsupported(); }
	@Override public String getVersion() { throw unsupported(); }
	@Override public ProxiedPlayer getPlayer(UUID uuid) { throw unsupported(); }
	@Override public Map<String, ServerInfo> getServers() { throw unsupported(); }
	@Override public ServerInfo getServerInfo(String name) { throw unsupported(); }
	@Override public ConfigurationAdapter getConfigurationAdapter() { throw unsupported(); }
	@Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw unsupported(); }
	@Override public ReconnectHandler getReconnectHandler() { throw unsupported(); }
	@Override public void setReconnectHandler(ReconnectHandler handler) { throw unsupported(); }
	@Override public void stop() { throw unsupported(); }
	@Override public void stop(String reason) { throw unsupported(); }
	@Override public void registerChannel(String channel) { throw unsupported(); }
	@Override public void unregisterChannel(String channel) { throw unsupported(); }
	@Override public Collection<String> getChannels() { throw unsupported(); }
	@Override public String getGameVersion() { throw unsupported(); }
	@Override public int getProtocolVersion() { throw unsupported(); }
	@Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	@Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw unsupported(); }
	@Override public CommandSender getConsole() { throw unsupported(); }
	@Override public TaskScheduler getScheduler() { throw unsupported(); }
	@Override public int getOnlineCount() { throw unsupported(); }
	@Override public void broadcast(String message) { throw unsupported(); }
	@Override public void broadcast(BaseComponent... message) { throw unsupported(); }
	@Override public void broadcast(BaseComponent message) { throw unsupported(); }
	@Override public Collection<ProxiedPlayer> matchPlayer(String name) { throw unsupported(); }
	@Override public Title createTitle() { throw unsupported(); }
	@Override public Unsafe unsafe() { throw unsupported(); }
}
