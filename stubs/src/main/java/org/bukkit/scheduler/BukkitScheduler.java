// Stand-in for the Paper API's org.bukkit.scheduler.BukkitScheduler (stubs/): what SilkAH and the stand-in server call.
package org.bukkit.scheduler;

import java.util.*;

import org.bukkit.plugin.*;

/** Runs tasks on the stand-in server's ticks. Bukkit returns a BukkitTask, which SilkAH never uses. */
public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long tick;

    private static final class Task {
        final Runnable run;
        final long period;
        long due;

        Task(Runnable run, long due, long period) { this.run = run; this.due = due; this.period = period; }
    }

    public void runTask(Plugin plugin, Runnable task) { schedule(task, 1, 0); }
    public void runTaskLater(Plugin plugin, Runnable task, long delay) { schedule(task, delay, 0); }
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { schedule(task, delay, Math.max(1, period)); }
    private void schedule(Runnable run, long delay, long period) { tasks.add(new Task(run, tick + Math.max(1, delay), period)); }

    /** One tick passes: every task due runs, in the order they were scheduled. */
    public void tick() {
        tick++;
        for (Task t : List.copyOf(tasks)) {
            if (t.due > tick) continue;
            if (t.period > 0) t.due += t.period;
            else tasks.remove(t);
            t.run.run();
        }
    }
}
