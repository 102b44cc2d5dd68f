/*
 * Stand-in for the BungeeCord proxy, not the proxy: it loads the plugins of a folder through the
 * API's real PluginManager and plays the lines of standard input (see README).
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;

public class StandInProxy extends ProxyServer {

    private final Logger logger = Logger.getLogger("StandInProxy");
    private final PluginManager pluginManager = new PluginManager(this);
    private final StandInScheduler scheduler = new StandInScheduler();
    private final CommandSender console = Sender.create(CommandSender.class, "CONSOLE", null);
    // keyed by the lower-case name
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final File pluginsFolder;
    /**
     * Only isOnlineMode answers true, every other is-method answers false and the rest throw,
     * whereas BungeeCord reads these values from its configuration file.
     */
    private final ProxyConfig config = (ProxyConfig) Proxy.newProxyInstance(ProxyConfig.class.getClassLoader(),
            new Class<?>[]{ProxyConfig.class}, (proxy, method, args) -> {
                if (method.getName().startsWith("is")) {
                    return method.getName().equals("isOnlineMode");
                }
                throw new UnsupportedOperationException(method.getName());
            });

    public StandInProxy(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
        ProxyServer.setInstance(this);
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    public static void main(String[] args) throws IOException {
        StandInProxy proxy = new StandInProxy(new File(args.length > 0 ? args[0] : "plugins"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.trim().isEmpty()) {
                proxy.handle(line);
            }
        }
    }

    public void handle(String line) {
        String[] words = line.trim().split(" +");
        int colon = line.indexOf(": ");
        ProxiedPlayer player = colon > 0 ? getPlayer(line.substring(0, colon)) : null;
        if (words[0].equals("join")) {
            // Joining only stores the player; unlike BungeeCord, no login or post-login event
            // reaches plugins.
            players.put(words[1].toLowerCase(), Sender.create(ProxiedPlayer.class, words[1],
                    Arrays.asList(words).subList(2, words.length)));
        } else if (words[0].equals("quit")) {
            pluginManager.callEvent(new PlayerDisconnectEvent(getPlayer(words[1])));
            players.remove(words[1].toLowerCase());
        } else if (player != null) {
            String text = line.substring(colon + 2);
            if (pluginManager.callEvent(new ChatEvent(player, null, text)).isCancelled()) {
                return;
            }
            if (text.startsWith("/")) {
                pluginManager.dispatchCommand(player, text.substring(1));
                return;
            }
            // Chat that no listener cancels and that is no command is echoed here to every player
            // as "<name> text"; BungeeCord would pass it on to the player's backend server
            // instead.
            for (ProxiedPlayer all : getPlayers()) {
                all.sendMessage("<" + player.getName() + "> " + text);
            }
        } else if (!pluginManager.dispatchCommand(console, line.trim())) {
            console.sendMessage("Command not found");
        }
    }

    @Override
    public StandInScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        return players.get(name.toLowerCase());
    }

    @Override
    public int getOnlineCount() {
        return players.size();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public CommandSender getConsole() {
        return console;
    }

    @Override
    public File getPluginsFolder() {
        return pluginsFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public String getName() {
        return "StandInProxy";
    }

    @Override
    public String getVersion() {
        return "stand-in";
    }

    @Override
    public String getTranslation(String name, Object... args) {
        // Returns the key unchanged, where BungeeCord looks it up in its message bundle and
        // formats the arguments into it.
        return name;
    }

    @Override
    public Collection<String> getDisabledCommands() {
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        return config;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.emptyMap();
    }

    // Nothing calls the members below.
    private static <T> T unsupported() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        return unsupported();
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return unsupported();
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        return unsupported();
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        unsupported();
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return unsupported();
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        unsupported();
    }

    @Override
    public void stop() {
        unsupported();
    }

    @Override
    public void stop(String reason) {
        unsupported();
    }

    @Override
    public void registerChannel(String channel) {
        unsupported();
    }

    @Override
    public void unregisterChannel(String channel) {
        unsupported();
    }

    @Override
    public Collection<String> getChannels() {
        return unsupported();
    }

    @Override
    public String getGameVersion() {
        return unsupported();
    }

    @Override
    public int getProtocolVersion() {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        return unsupported();
    }

    @Override
    public void broadcast(String message) {
        unsupported();
    }

    @Override
    public void broadcast(BaseComponent... message) {
        unsupported();
    }

    @Override
    public void broadcast(BaseComponent message) {
        unsupported();
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String match) {
        return unsupported();
    }

    @Override
    public Title createTitle() {
        return unsupported();
    }

    @Override
    public Unsafe unsafe() {
        return unsupported();
    }
}
