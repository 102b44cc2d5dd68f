/*
 * Runs the "/support" proxy command, which moves players through a shared help queue and pairs
 * them with staff in one-to-one support chats. Every subcommand reads and writes the static queue
 * and partner map held by SupportChat, so a player's state is the same across all calls. "get"
 * appends the player to the queue and alerts staff, "accept" or "next" moves a queued player into
 * the partner map, and "leave" or "decline" removes them again. The code keeps each player in at
 * most one place: the queue, a map key (the accepting staff member) or a map value (the accepted
 * player).
 */
package de.bratavex.commands;

import de.bratavex.support.SupportChat;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class SupportCommand extends Command {

    public SupportCommand(String name) {
        super(name);
    }


    /**
     * The first argument picks the subcommand after being lowercased; any word not matched below
     * re-dispatches a bare "support", which shows the help text again.
     */
    @Override
    public void execute(CommandSender cs, String[] args) {

        // With no arguments, prints the version from the proxy's plugin manager, then one help
        // line per permission held; these checks test only the specific nodes, not support.*.
        if (args.length == 0) {
            cs.sendMessage(SupportChat.PREFIX + "SupportChat v" +
                    ProxyServer.getInstance().getPluginManager().getPlugin("SupportChat").getDescription().getVersion() +
                    " by Alex Example");
            if (cs.hasPermission("support.get")) {
                cs.sendMessage(SupportChat.PREFIX + "§e/support get §8- §bPuts you in the queue");
            }
            if (cs.hasPermission("support.list")) {
                cs.sendMessage(SupportChat.PREFIX + "§e/support list §8- §bShows all players in the queue");
            }
            if (cs.hasPermission("support.leave")) {
                cs.sendMessage(SupportChat.PREFIX + "§e/support leave §8- §bKicks you out of the queue or a SupportChat");
            }
            if (cs.hasPermission("support.accept")) {
                cs.sendMessage(SupportChat.PREFIX + "§e/support next §8- §bAccepts the next player in the queue");
                cs.sendMessage(SupportChat.PREFIX + "§e/support accept <player> §8- §bAccepts the specified player in the queue");
            }
        } else if (args.length > 0) {
            // Lowercasing in place makes subcommands case-insensitive ("GET" works), while the
            // player name in args[1] keeps its typed case for the lookup.
            args[0] = args[0].toLowerCase();
            if (args[0].equals("accept")) {
                // Pairing needs a player on both sides, so a console sender gets the no-permission
                // message.
                if (!(cs instanceof ProxiedPlayer)) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                if (!cs.hasPermission("support.accept") && !cs.hasPermission("support.*")) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                ProxiedPlayer p = (ProxiedPlayer) cs;
                // The sender may be neither side of an existing pair, whether as accepter (key) or
                // accepted player (value).
                if (SupportChat.partner.containsKey(p) || SupportChat.partner.containsValue(p)) {
                    p.sendMessage(SupportChat.PREFIX + "§cYou are already in a SupportChat");
                    return;
                }
                if (SupportChat.queue.contains(p)) {
                    p.sendMessage(SupportChat.PREFIX + "§cYou can't accept players if you are in the queue!");
                    return;
                }

                // Checked only after the state checks, so a busy sender sees the state error
                // before any usage hint.
                if (args.length != 2) {
                    p.sendMessage("§c/support accept <player>");
                    return;
                }
                // The proxy lookup returns null when no online player has that name.
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[1]);
                if (target == null) {
                    p.sendMessage(SupportChat.PREFIX + "§cThis player is not online");
                    return;
                }
                // Only a queued player can be paired, and removing them from the queue before the
                // put keeps them in one place. Example: queue [A, B], staff S accepts B, giving
                // queue [A] and partner {S -> B}.
                if (SupportChat.queue.contains(target)) {
                    SupportChat.queue.remove(target);
                    SupportChat.partner.put(p, target);
                    p.sendMessage(SupportChat.PREFIX + "You and §e" + target.getName() + " §bare now connected. Write messages in the SupportChat with §e@s");
                    target.sendMessage(SupportChat.PREFIX + "You and §e" + p.getName() + " §bare now connected. Write messages in the SupportChat with §e@s");
                    return;
                }
                // Reached when the target is online but not queued, for example already in a chat.
                p.sendMessage(SupportChat.PREFIX + "§cYou can't accept this player");
            } else if (args[0].equals("decline")) {
                // Unlike accept, this has no player-only check, so a console holding the
                // permission may decline.
                if (!cs.hasPermission("support.decline") && !cs.hasPermission("support.*")) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }

                if (args.length != 2) {
                    cs.sendMessage("§c/support decline <player>");
                    return;
                }
                ProxiedPlayer target = ProxyServer.getInstance().getPlayer(args[1]);
                if (target == null) {
                    cs.sendMessage(SupportChat.PREFIX + "§cThis player is not online");
                    return;
                }
                // Declining drops the player from the queue without pairing; they are free to run
                // "get" again.
                if (SupportChat.queue.contains(target)) {
                    SupportChat.queue.remove(target);
                    cs.sendMessage(SupportChat.PREFIX + "You decline §e" + target.getName());
                    target.sendMessage(SupportChat.PREFIX + "You were declined");
                    return;
                }
                cs.sendMessage(SupportChat.PREFIX + "§cYou can't decline this player");
            } else if (args[0].equals("get")) {
                if (!(cs instanceof ProxiedPlayer)) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                if (!cs.hasPermission("support.get") && !cs.hasPermission("support.*")) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                ProxiedPlayer p = (ProxiedPlayer) cs;
                // These two checks keep a player out of the queue while already waiting or already
                // chatting.
                if (SupportChat.queue.contains(p)) {
                    p.sendMessage(SupportChat.PREFIX + "§cYou are already in the queue");
                    return;
                }
                if (SupportChat.partner.containsKey(p) || SupportChat.partner.containsValue(p)) {
                    p.sendMessage(SupportChat.PREFIX + "§cYou are already in a supportchat");
                    return;
                }
                // Appending puts the player behind everyone already waiting; "next" always serves
                // index 0.
                SupportChat.queue.add(p);
                p.sendMessage(SupportChat.PREFIX + "You are now in the queue. Please wait...");
                // Only players holding support.list are notified. Those who may also accept get a
                // clickable line that runs "/support accept <name>", and the rest get plain text.
                for (ProxiedPlayer all : ProxyServer.getInstance().getPlayers()) {
                    if (!all.hasPermission("support.list")) {
                        continue;
                    }
                    if (all.hasPermission("support.accept") || all.hasPermission("support.*")) {
                        TextComponent tc = new TextComponent(SupportChat.PREFIX + "§e" + p.getName() + " §bhas entered the queue");
                        tc.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/support accept " + p.getName()));
                        tc.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                new ComponentBuilder("§7Accept §c" + p.getName()).create()));
                        all.sendMessage(tc);
                        continue;
                    }
                    all.sendMessage(SupportChat.PREFIX + "§e" + p.getName() + " §bhas entered the queue");
                }
            } else if (args[0].equals("leave")) {
                // Leaving needs a player sender with support.leave or support.*.
                if (!(cs instanceof ProxiedPlayer) || !(cs.hasPermission("support.leave") || cs.hasPermission("support.*"))) {
                    cs.sendMessages(SupportChat.NOPERM);
                    return;
                }

                ProxiedPlayer p = (ProxiedPlayer) cs;
                // The three cases follow the three places a player can be: queue, accepter (key)
                // or accepted player (value).
                if (SupportChat.queue.contains(p)) {
                    SupportChat.queue.remove(p);
                    p.sendMessage(SupportChat.PREFIX + "You left the queue");
                } else if (SupportChat.partner.containsKey(p)) {
                    p.sendMessage(SupportChat.PREFIX + "You left this SupportChat");
                    SupportChat.partner.get(p).sendMessage(SupportChat.PREFIX + "Your partner left this SupportChat");
                    SupportChat.partner.remove(p);
                } else if (SupportChat.partner.containsValue(p)) {
                    p.sendMessage(SupportChat.PREFIX + "You left this SupportChat");
                    SupportChat.getKey(p).sendMessage(SupportChat.PREFIX + "Your partner left this SupportChat");
                    SupportChat.partner.remove(SupportChat.getKey(p));
                } else {
                    p.sendMessage(SupportChat.PREFIX + "You are in nothing what you could leave");
                }
            } else if (args[0].equals("list")) {
                if (!(cs.hasPermission("support.list") || cs.hasPermission("support.*"))) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                if (SupportChat.queue.isEmpty()) {
                    cs.sendMessage(SupportChat.PREFIX + "§cThe queue is empty");
                    return;
                }
                cs.sendMessage(SupportChat.PREFIX + "Player(s) in the queue:");
                // Names are listed in queue order separated by spaces, so with queue [A, B] the
                // line reads "A B ".
                StringBuilder sb = new StringBuilder("§7");
                for (ProxiedPlayer all : SupportChat.queue) {
                    sb.append("§7").append(all.getName()).append(" ");
                }
                cs.sendMessage(sb.toString());
            } else if (args[0].equals("next")) {
                // Like accept, "next" needs a player sender holding support.accept or support.*.
                if (!(cs instanceof ProxiedPlayer)) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                if (!(cs.hasPermission("support.accept") || cs.hasPermission("support.*"))) {
                    cs.sendMessage(SupportChat.NOPERM);
                    return;
                }
                if (SupportChat.queue.isEmpty()) {
                    cs.sendMessage(SupportChat.PREFIX + "§cThe queue is empty");
                    return;
                }
                // Re-dispatching as "support accept <first name>" runs every accept check again.
                // With queue [A, B], this pairs the sender with A.
                ProxyServer.getInstance().getPluginManager().dispatchCommand(cs, "support accept " + SupportChat.queue.get(0).getName());
            } else
                ProxyServer.getInstance().getPluginManager().dispatchCommand(cs, "support");
        }
    }
}
