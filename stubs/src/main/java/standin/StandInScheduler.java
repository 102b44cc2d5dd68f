/*
 * Stand-in for the BungeeCord proxy, not the proxy: runs each task after its delay, then every
 * period, and keeps the tasks it was given.
 */
package standin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

/**
 * Only the repeating schedule works; task ids, cancelling, one-off scheduling and runAsync all
 * throw UnsupportedOperationException, though BungeeCord's scheduler supports them.
 */
public class StandInScheduler implements TaskScheduler {

    public final List<Task> tasks = new CopyOnWriteArrayList<>();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Scheduler");
        thread.setDaemon(true);
        return thread;
    });

    public static class Task implements ScheduledTask {

        public final long delayMillis;
        public final long periodMillis;
        private final Plugin owner;
        private final Runnable task;

        Task(Plugin owner, Runnable task, long delayMillis, long periodMillis) {
            this.owner = owner;
            this.task = task;
            this.delayMillis = delayMillis;
            this.periodMillis = periodMillis;
        }

        @Override
        public int getId() {
            throw new UnsupportedOperationException();
        }

        @Override
        public Plugin getOwner() {
            return owner;
        }

        @Override
        public Runnable getTask() {
            return task;
        }

        @Override
        public void cancel() {
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(int id) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancel(ScheduledTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int cancel(Plugin plugin) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        Task scheduled = new Task(owner, task, unit.toMillis(delay), unit.toMillis(period));
        tasks.add(scheduled);
        executor.scheduleAtFixedRate(task, delay, period, unit);
        return scheduled;
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException();
    }
}
