// Stand-in for the Paper server API (not Paper's code): runs tasks on the server's main thread, in
// tick order (then in the order they were scheduled). Any thread may schedule; a task asked for
// now runs on the next tick. A disabled plug-in may not schedule.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final PriorityQueue<BukkitTask> queue = new PriorityQueue<>(Comparator.comparingLong((BukkitTask task) -> task.nextTick).thenComparingLong(task -> task.id));
    private long currentTick;
    private long lastId;

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return schedule(plugin, task, 0, -1); }
    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) { return schedule(plugin, task, delay, -1); }
    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, delay, Math.max(1, period)); }

    private synchronized BukkitTask schedule(JavaPlugin plugin, Runnable work, long delay, long period) {
        if (plugin != null && !plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        BukkitTask task = new BukkitTask(this, plugin, work, ++lastId, period);
        task.nextTick = currentTick + Math.max(1, delay);
        queue.add(task);
        return task;
    }

    synchronized void cancel(BukkitTask task) {
        task.cancelled = true;
        queue.remove(task);
    }

    public synchronized void cancelTasks(JavaPlugin plugin) {
        new ArrayList<>(queue).stream().filter(task -> task.owner == plugin).forEach(this::cancel);
    }

    /** Host side: advances one tick and runs every task due by then, on the calling (main) thread. */
    public void tick() {
        List<BukkitTask> due = new ArrayList<>();
        synchronized (this) {
            currentTick++;
            while (!queue.isEmpty() && queue.peek().nextTick <= currentTick) due.add(queue.poll());
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            try {
                task.work.run();
            } catch (RuntimeException | LinkageError error) {
                Logger.getLogger("Server").log(Level.WARNING, "Task #" + task.id + " generated an exception", error);
            }
            synchronized (this) {
                if (task.period > 0 && !task.cancelled) {
                    task.nextTick = currentTick + task.period;
                    queue.add(task);
                }
            }
        }
    }
}
