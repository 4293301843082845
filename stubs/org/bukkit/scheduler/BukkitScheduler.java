// Stand-in for the Bukkit API's BukkitScheduler: tasks run on the host's ticks.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    public void runTask(Plugin plugin, Runnable task) { tasks.add(new Task(task, currentTick + 1, 0)); }

    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), period));
    }

    /** Host: one server tick, running the tasks that are due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.next > currentTick) continue;
            if (task.period > 0) task.next = currentTick + task.period; else tasks.remove(task);
            try {
                task.runnable.run();
            } catch (Throwable ex) {
                Logger.getLogger("Server").log(Level.WARNING, "Task threw an exception", ex);
            }
        }
    }

    /** Host: drops every task, as a plugin's disable does. */
    public void cancelTasks() { tasks.clear(); }

    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long next;

        private Task(Runnable runnable, long next, long period) {
            this.runnable = runnable;
            this.next = next;
            this.period = period;
        }
    }
}
