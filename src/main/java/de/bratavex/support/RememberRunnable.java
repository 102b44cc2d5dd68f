/*
 * Reminds every online player holding support.list or support.* how many players are waiting, and
 * does nothing while the queue is empty.
 */
package de.bratavex.support;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

public class RememberRunnable implements Runnable {

    @Override
    public void run() {
        if (SupportChat.queue.isEmpty())
            return;

        // Read once before the loop, so every recipient in one run sees the same count even if the
        // queue changes meanwhile; a count of 1 gets singular wording.
        int waiting = SupportChat.queue.size();

        for (ProxiedPlayer p : ProxyServer.getInstance().getPlayers()) {
            if (!(p.hasPermission("support.list") || p.hasPermission("support.*")))
                continue;
            if (waiting == 1) {
                p.sendMessage(SupportChat.PREFIX + "There is §eone §bplayer in the queue");
                continue;
            }
            p.sendMessage(SupportChat.PREFIX + "There are §e" + waiting + " §bplayers §bin the queue");

        }

    }

}
