/*
 * Integration tests for the SupportChat plugin: the packaged jar named by the pluginJar system
 * property is copied into a temporary plugins folder, and one StandInProxy loads it for all tests.
 * Each test scripts players and the console through proxy.handle lines ("join Name perms...",
 * "Name: text", "quit Name", or a bare console command). It then checks the messages each sender
 * recorded. Players, the plugin and the scheduled reminder live for the whole class, so quitAll
 * quits every player and clears the console after each test.
 */
package de.bratavex.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import net.md_5.bungee.api.connection.ProxiedPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Sender;
import standin.StandInProxy;
import standin.StandInScheduler;

/**
 * Runs each job through the stand-in proxy on the packaged plugin jar.
 */
class SupportChatIT {

    /**
     * Strings with § are Minecraft legacy color codes; most plugin replies begin with PREFIX, but
     * usage hints such as "/support accept <player>" come without it.
     */
    private static final String PREFIX = "§8[§aSupportChat§8] §b";
    private static final String NOPERM = "§8[§aSupportChat§8] §cNo permissions";
    /**
     * Follows the partner's name in the message both sides get when a chat opens through accept or
     * next.
     */
    private static final String CONNECTED = " §bare now connected. Write messages in the SupportChat with §e@s";

    private static Path plugins;
    /**
     * Static and built once, so the console's message list and the scheduler's task list carry
     * over between tests.
     */
    private static StandInProxy proxy;

    @BeforeAll
    static void start(@TempDir Path folder) throws IOException {
        plugins = folder;
        Files.copy(Paths.get(System.getProperty("pluginJar")), folder.resolve("SupportChat.jar"));
        // Must come after the copy, because the constructor detects, loads and enables the plugins
        // of the folder at once.
        proxy = new StandInProxy(folder.toFile());
    }

    @AfterEach
    void quitAll() {
        // Quitting through handle fires the disconnect event, so the plugin drops the player's
        // queue entry or chat, as disconnectEndsQueueEntryAndChat checks.
        for (ProxiedPlayer p : proxy.getPlayers()) {
            proxy.handle("quit " + p.getName());
        }
        // Players get new lists on each join, but the console sender lives across tests, so its
        // list is cleared here.
        console().clear();
    }

    /**
     * line is a name and its permissions; "Alice support.list support.accept" gives Alice exactly
     * those two. The list returned is the one Sender keeps filling, so it grows with later
     * messages and can be cleared mid-test.
     */
    private static List<String> join(String line) {
        proxy.handle("join " + line);
        return Sender.of(proxy.getPlayer(line.split(" ")[0])).messages;
    }

    private static List<String> console() {
        return Sender.of(proxy.getConsole()).messages;
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so each assertion using it expects at
     * least one message.
     */
    private static String last(List<String> messages) {
        return messages.get(messages.size() - 1);
    }

    @Test
    void startRegistersCommandMetricsAndReminder() {
        // The console holds every permission, so this checks only that the command is registered.
        assertTrue(proxy.getPluginManager().isExecutableCommand("support", proxy.getConsole()));
        assertTrue(Files.exists(plugins.resolve("bStats/config.yml")));
        // Index 0 is the reminder, since SupportChat is the only plugin in the folder; 60000 ms is
        // one minute for both the first run and the period.
        StandInScheduler.Task task = proxy.getScheduler().tasks.get(0);
        assertEquals("SupportChat", task.getOwner().getDescription().getName());
        assertEquals(60000, task.delayMillis);
        assertEquals(60000, task.periodMillis);
    }

    @Test
    void helpShowsVersionAndPermittedSubcommands() {
        // Bob holds only support.get, so help lists only that subcommand; an unknown subcommand
        // gives the same two lines.
        List<String> bob = join("Bob support.get");
        List<String> help = Arrays.asList(PREFIX + "SupportChat v" + System.getProperty("pluginVersion") + " by Alex Example",
                PREFIX + "§e/support get §8- §bPuts you in the queue");
        proxy.handle("Bob: /support");
        assertEquals(help, bob);
        bob.clear();
        proxy.handle("Bob: /support nonsense");
        assertEquals(help, bob);
    }

    @Test
    void getQueuesAndTellsListHolders() {
        // Alice can accept, so her notice carries a click event, which Sender writes as " [click:
        // ...]"; Carl, with only support.list, gets the bare text, and Eve holds no permissions.
        List<String> alice = join("Alice support.list support.accept");
        List<String> carl = join("Carl support.list");
        List<String> bob = join("Bob support.get");
        List<String> eve = join("Eve");
        proxy.handle("Bob: /support get");
        assertEquals(PREFIX + "You are now in the queue. Please wait...", last(bob));
        assertEquals(PREFIX + "§eBob §bhas entered the queue [click: /support accept Bob]", last(alice));
        assertEquals(PREFIX + "§eBob §bhas entered the queue", last(carl));
        proxy.handle("Bob: /support get");
        assertEquals(PREFIX + "§cYou are already in the queue", last(bob));
        proxy.handle("Eve: /support get");
        assertEquals(NOPERM, last(eve));
        // The console gets the no-permission reply even though it holds every permission.
        proxy.handle("support get");
        assertEquals(NOPERM, last(console()));
    }

    @Test
    void listShowsTheQueueInOrder() {
        List<String> bob = join("Bob support.get");
        join("Dan support.get");
        proxy.handle("support list");
        proxy.handle("Dan: /support get");
        proxy.handle("Bob: /support get");
        proxy.handle("support list");
        // The first list ran on an empty queue; Dan queued before Bob, so he is listed first, and
        // each name ends with a space.
        assertEquals(Arrays.asList(PREFIX + "§cThe queue is empty", PREFIX + "Player(s) in the queue:", "§7§7Dan §7Bob "), console());
        proxy.handle("Bob: /support list");
        assertEquals(NOPERM, last(bob));
    }

    @Test
    void acceptConnectsAQueuedPlayerAndRefusesTheRest() {
        // Sender compares permissions as exact strings, so these passes show the plugin accepts
        // the literal node support.*.
        List<String> alice = join("Alice support.*");
        List<String> bob = join("Bob support.*");
        List<String> eve = join("Eve support.get");
        proxy.handle("support accept Bob");
        assertEquals(NOPERM, last(console()));
        proxy.handle("Eve: /support accept Bob");
        assertEquals(NOPERM, last(eve));
        proxy.handle("Alice: /support accept");
        assertEquals("§c/support accept <player>", last(alice));
        proxy.handle("Alice: /support accept Nobody");
        assertEquals(PREFIX + "§cThis player is not online", last(alice));
        // Bob is online but not queued yet, so he can't be accepted.
        proxy.handle("Alice: /support accept Bob");
        assertEquals(PREFIX + "§cYou can't accept this player", last(alice));
        proxy.handle("Bob: /support get");
        proxy.handle("Bob: /support accept Bob");
        assertEquals(PREFIX + "§cYou can't accept players if you are in the queue!", last(bob));
        // "bob" still finds Bob because StandInProxy looks players up by lower-case name.
        proxy.handle("Alice: /support accept bob");
        assertEquals(PREFIX + "You and §eBob" + CONNECTED, last(alice));
        assertEquals(PREFIX + "You and §eAlice" + CONNECTED, last(bob));
        proxy.handle("Bob: /support get");
        // This refusal spells "supportchat" in lower case while Alice's below spells
        // "SupportChat"; both are asserted exactly.
        assertEquals(PREFIX + "§cYou are already in a supportchat", last(bob));
        proxy.handle("Eve: /support get");
        proxy.handle("Alice: /support accept Eve");
        assertEquals(PREFIX + "§cYou are already in a SupportChat", last(alice));
    }

    @Test
    void nextAcceptsTheHeadOfTheQueue() {
        List<String> alice = join("Alice support.accept");
        proxy.handle("Alice: /support next");
        assertEquals(PREFIX + "§cThe queue is empty", last(alice));
        join("Bob support.get");
        join("Dan support.get");
        proxy.handle("Dan: /support get");
        proxy.handle("Bob: /support get");
        // Dan queued first, so next takes Dan and Bob stays queued.
        proxy.handle("Alice: /support next");
        assertEquals(PREFIX + "You and §eDan" + CONNECTED, last(alice));
        proxy.handle("support next");
        assertEquals(NOPERM, last(console()));
    }

    @Test
    void declineDropsAQueuedPlayer() {
        List<String> bob = join("Bob support.get");
        proxy.handle("Bob: /support get");
        proxy.handle("Bob: /support decline Bob");
        assertEquals(NOPERM, last(bob));
        // Usage hint without PREFIX, as for accept.
        proxy.handle("support decline");
        assertEquals("§c/support decline <player>", last(console()));
        proxy.handle("support decline Nobody");
        assertEquals(PREFIX + "§cThis player is not online", last(console()));
        proxy.handle("support decline Bob");
        assertEquals(PREFIX + "You decline §eBob", last(console()));
        assertEquals(PREFIX + "You were declined", last(bob));
        // Bob left the queue on the first decline, so declining him again is refused.
        proxy.handle("support decline Bob");
        assertEquals(PREFIX + "§cYou can't decline this player", last(console()));
    }

    @Test
    void leaveTheQueueOrAChatFromEitherSide() {
        List<String> alice = join("Alice support.*");
        List<String> bob = join("Bob support.*");
        proxy.handle("Bob: /support get");
        proxy.handle("Bob: /support leave");
        assertEquals(PREFIX + "You left the queue", last(bob));
        proxy.handle("Bob: /support get");
        proxy.handle("Alice: /support next");
        // Either side may leave: Alice leaves first, then Bob after a new chat; both times the
        // partner is told.
        proxy.handle("Alice: /support leave");
        assertEquals(PREFIX + "You left this SupportChat", last(alice));
        assertEquals(PREFIX + "Your partner left this SupportChat", last(bob));
        proxy.handle("Bob: /support get");
        proxy.handle("Alice: /support next");
        proxy.handle("Bob: /support leave");
        assertEquals(PREFIX + "You left this SupportChat", last(bob));
        assertEquals(PREFIX + "Your partner left this SupportChat", last(alice));
        // Bob is now neither queued nor chatting.
        proxy.handle("Bob: /support leave");
        assertEquals(PREFIX + "You are in nothing what you could leave", last(bob));
        proxy.handle("support leave");
        assertEquals(NOPERM, last(console()));
    }

    @Test
    void chatWithAtSGoesOnlyToThePartner() {
        List<String> alice = join("Alice support.*");
        List<String> bob = join("Bob support.*");
        proxy.handle("Bob: @s hello");
        assertEquals("<Bob> @s hello", last(alice));
        proxy.handle("Bob: /support get");
        proxy.handle("Alice: /support next");
        List<String> dan = join("Dan");
        // Upper-case @S and "@shi" without a space both count; the writer sees "Me" and the
        // partner sees the writer's name.
        proxy.handle("Bob: @S hello");
        assertEquals("§8[§aSupportChat§8] §eMe » §7hello", last(bob));
        assertEquals("§8[§aSupportChat§8] §eBob » §7hello", last(alice));
        proxy.handle("Alice: @shi");
        assertEquals("§8[§aSupportChat§8] §eAlice » §7hi", last(bob));
        // Dan joined after the chat opened, and his empty list shows no chat line reached him.
        assertTrue(dan.isEmpty());
    }

    @Test
    void disconnectEndsQueueEntryAndChat() {
        join("Dan support.get");
        proxy.handle("Dan: /support get");
        proxy.handle("quit Dan");
        proxy.handle("support list");
        assertEquals(PREFIX + "§cThe queue is empty", last(console()));
        // The loop runs twice: first Alice stays and Bob quits, then Bob stays and Alice quits.
        // Bob always queues and Alice always takes him with next, so both sides' disconnects are
        // covered; the staying player quits last so the next round joins fresh.
        for (String[] pair : new String[][]{{"Alice", "Bob"}, {"Bob", "Alice"}}) {
            List<String> stays = join(pair[0] + " support.*");
            join(pair[1] + " support.*");
            proxy.handle("Bob: /support get");
            proxy.handle("Alice: /support next");
            proxy.handle("quit " + pair[1]);
            assertEquals(PREFIX + "Your partner left the server", last(stays));
            proxy.handle(pair[0] + ": /support leave");
            assertEquals(PREFIX + "You are in nothing what you could leave", last(stays));
            proxy.handle("quit " + pair[0]);
        }
    }

    @Test
    void reminderCountsTheQueueForListHolders() {
        // Run directly on the test thread instead of waiting a minute for the scheduler.
        Runnable reminder = proxy.getScheduler().tasks.get(0).getTask();
        List<String> alice = join("Alice support.*");
        List<String> carl = join("Carl support.list");
        List<String> dan = join("Dan support.get");
        join("Bob support.get");
        reminder.run();
        // With an empty queue the reminder sends nothing.
        assertTrue(alice.isEmpty());
        proxy.handle("Bob: /support get");
        reminder.run();
        // One player is spelled "one" with "is"; two give the digit, "are", "players" and an extra
        // §b.
        assertEquals(PREFIX + "There is §eone §bplayer in the queue", last(alice));
        proxy.handle("Dan: /support get");
        reminder.run();
        assertEquals(PREFIX + "There are §e2 §bplayers §bin the queue", last(alice));
        assertEquals(PREFIX + "There are §e2 §bplayers §bin the queue", last(carl));
        // Dan is queued but holds no support.list, so the reminder leaves his last message
        // unchanged.
        assertEquals(PREFIX + "You are now in the queue. Please wait...", last(dan));
    }
}
