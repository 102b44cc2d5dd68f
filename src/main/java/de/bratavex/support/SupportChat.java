/*
 * Starts the plugin and holds the state that the command and the reminder share: the waiting queue
 * and the map of active support pairs. On enable it registers the "support" command, a player
 * listener and a metrics reporter. It also schedules the queue reminder to run every minute. Both
 * collections are concurrent types because the reminder task reads the queue while command
 * handling changes it.
 */
package de.bratavex.support;

import de.bratavex.commands.SupportCommand;
import de.bratavex.support.listeners.PlayerListener;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

import org.bstats.bungeecord.Metrics;

public class SupportChat extends Plugin {

    public static final String PREFIX = "§8[§aSupportChat§8] §b";

    public static final String NOPERM = "§8[§aSupportChat§8] §cNo permissions";

    // The plugin id that bStats assigns; set it once the plugin is registered there.
    private static final int BSTATS_ID = 0;
    /**
     * This is the waiting order, and index 0 is served next.
     */
    public static final List<ProxiedPlayer> queue = new CopyOnWriteArrayList<>();
    /**
     * Maps the staff member who accepted to the player they accepted; "get" and "accept" ensure no
     * player appears twice across the queue, keys and values.
     */
    public static final Map<ProxiedPlayer, ProxiedPlayer> partner = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {

        PluginManager pm = this.getProxy().getPluginManager();
        // The label "support" here is the name players type; its subcommands are matched inside
        // SupportCommand.
        pm.registerCommand(this, new SupportCommand("support"));
        pm.registerListener(this, new PlayerListener());
        new Metrics(this, BSTATS_ID);

        // every minute, the first after 1 minute
        ProxyServer.getInstance().getScheduler().schedule(this, new RememberRunnable(), 1, 1, TimeUnit.MINUTES);

    }

    @Override
    public void onDisable() {
    }

    /**
     * Reverse lookup by linear scan of the entries: it returns the key whose value equals the
     * player, or null for a null or unpaired player. With {S -> B}, getKey(B) gives S.
     */
    public static ProxiedPlayer getKey(ProxiedPlayer player) {
        if (player == null)
            return null;

        for (Map.Entry<ProxiedPlayer, ProxiedPlayer> entry : partner.entrySet()) {

            if (player.equals(entry.getValue()))
                return entry.getKey();

        }

        return null;
    }

}
