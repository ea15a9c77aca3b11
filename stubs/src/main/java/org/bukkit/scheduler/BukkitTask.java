// Stand-in for the Paper server API (not Paper's code): a scheduled task.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTask {
    final BukkitScheduler scheduler;
    final JavaPlugin owner;
    final Runnable work;
    final long id;
    final long period;
    long nextTick;
    volatile boolean cancelled;

    BukkitTask(BukkitScheduler scheduler, JavaPlugin owner, Runnable work, long id, long period) {
        this.scheduler = scheduler;
        this.owner = owner;
        this.work = work;
        this.id = id;
        this.period = period;
    }

    public void cancel() { scheduler.cancel(this); }
}
