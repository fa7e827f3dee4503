// STAND-IN: the host's scheduler: a main thread running sync tasks 20 times a second, a pool
// running async ones.
package host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public final class Scheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    private final LinkedBlockingQueue<Runnable> immediate = new LinkedBlockingQueue<>();
    private final ScheduledExecutorService async = Executors.newScheduledThreadPool(4, r -> {
        Thread t = new Thread(r, "Craft Scheduler Thread");
        t.setDaemon(true);
        return t;
    });
    private final Thread main = new Thread(this::loop, "Server thread");
    private volatile boolean running = true;
    private volatile long tick;

    final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        Future<?> future;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        @Override
        public void run() {
            if (cancelled) return;
            try {
                body.run();
            } catch (Throwable ex) {
                owner.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getDescription().getFullName() + " generated an exception", ex);
            }
            if (period <= 0) tasks.remove(id);
        }

        @Override
        public int getTaskId() {
            return id;
        }

        void cancel() {
            cancelled = true;
            tasks.remove(id);
            if (future != null) future.cancel(false);
        }
    }

    Scheduler() {
        main.setDaemon(true);
        main.start();
    }

    private void loop() {
        long start = System.nanoTime();
        while (running) {
            try {
                long wait;
                while ((wait = start + (tick + 1) * 50_000_000L - System.nanoTime()) > 0) {
                    Runnable job = immediate.poll(wait, TimeUnit.NANOSECONDS);
                    if (job != null) job.run();
                }
            } catch (InterruptedException e) {
                return;
            }
            tick++;
            List<Task> due = new ArrayList<>();
            for (Task task : tasks.values()) if (task.sync && task.due <= tick) due.add(task);
            due.sort(Comparator.comparingInt(t -> t.id));
            for (Task task : due) {
                task.run();
                task.due = tick + task.period;
            }
        }
    }

    boolean isMainThread() {
        return Thread.currentThread() == main;
    }

    /** Runs the job on the main thread (now if already there) and waits for it. */
    void runSync(Runnable job) {
        if (isMainThread()) {
            job.run();
            return;
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        immediate.add(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable ex) {
                done.completeExceptionally(ex);
            }
        });
        try {
            done.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
        }
    }

    /** Stops the main thread (after the job in hand) and lets async tasks finish for a few seconds. */
    void shutdown() {
        running = false;
        tasks.values().forEach(Task::cancel);
        if (!isMainThread()) {
            main.interrupt();
            try {
                main.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        async.shutdown();
        try {
            if (!async.awaitTermination(5, TimeUnit.SECONDS)) async.shutdownNow();
        } catch (InterruptedException e) {
            async.shutdownNow();
        }
    }

    private Task sync(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, true, delay, period);
        tasks.put(task.id, task);
        return task;
    }

    private Task async(Plugin plugin, Runnable body, long delay, long period) {
        Task task = new Task(plugin, body, false, delay, period);
        tasks.put(task.id, task);
        // Async delays and periods run on wall-clock time from the call, each tick counted as 50
        // ms (a delay of 20 gives 1000 ms), apart from the main thread's tick count. Bukkit's
        // scheduler starts async tasks from its tick loop instead.
        task.future = period > 0
                ? async.scheduleAtFixedRate(task, Math.max(0, delay) * 50, period * 50, TimeUnit.MILLISECONDS)
                : async.schedule(task, Math.max(0, delay) * 50, TimeUnit.MILLISECONDS);
        return task;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return sync(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return sync(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        return async(plugin, task, 0, 0);
    }

    @Override
    public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) {
        return async(plugin, task, delay, Math.max(1, period));
    }

    @Override
    public void cancelTask(int taskId) {
        Task task = tasks.get(taskId);
        if (task != null) task.cancel();
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        for (Task task : tasks.values()) if (task.owner == plugin) task.cancel();
    }
}
