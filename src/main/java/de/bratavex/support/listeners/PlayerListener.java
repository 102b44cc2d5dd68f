/*
 * Relays chat messages that start with "@s" between the two players paired in SupportChat.partner,
 * and clears a player from the shared queue and pairing when they disconnect.
 */
package de.bratavex.support.listeners;

import de.bratavex.support.SupportChat;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class PlayerListener implements Listener {
	
	@EventHandler
	public void onChat(ChatEvent e) {
		// Senders that are not players are ignored, because the cast below needs a ProxiedPlayer.
		if (!(e.getSender() instanceof ProxiedPlayer)) return;
		String msg = e.getMessage();
		ProxiedPlayer p = (ProxiedPlayer) e.getSender();
		// The prefix check ignores case, so "@S hi" becomes "hi".
		if (msg.toLowerCase().startsWith("@s")) {
			msg = msg.substring(2).trim();
			if (SupportChat.partner.containsKey(p)) {
				p.sendMessage("§8[§aSupportChat§8] §eMe \u00BB §7" + msg);
				SupportChat.partner.get(p).sendMessage("§8[§aSupportChat§8] §e" + p.getName() + " \u00BB §7" + msg);
				// Cancelling stops a paired player's message from also going out as normal chat;
				// an unpaired player's "@s" message passes through unchanged.
				e.setCancelled(true);
			} else if (SupportChat.partner.containsValue(p)) {
				p.sendMessage("§8[§aSupportChat§8] §eMe \u00BB §7" + msg);
				SupportChat.getKey(p).sendMessage("§8[§aSupportChat§8] §e" + p.getName() + " \u00BB §7" + msg);
				e.setCancelled(true);
			}
		}
	}
	
	@EventHandler
	public void onLeave(PlayerDisconnectEvent e) {
		ProxiedPlayer p = e.getPlayer();
		if (SupportChat.queue.contains(p)) SupportChat.queue.remove(p);
		if (SupportChat.partner.containsKey(p)) {
			SupportChat.partner.get(p).sendMessage(SupportChat.PREFIX + "Your partner left the server");
			SupportChat.partner.remove(p);
			return;
		}
		if (SupportChat.partner.containsValue(p)) {
			SupportChat.getKey(p).sendMessage(SupportChat.PREFIX + "Your partner left the server");
			// The map is keyed by the partner, so the pair is removed under that key.
			SupportChat.partner.remove(SupportChat.getKey(p));
			return;
		}
	}

}
