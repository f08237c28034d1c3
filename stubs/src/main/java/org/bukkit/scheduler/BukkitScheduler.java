// Stand-in for the Bukkit API: runs tasks on the server's main thread.
package org.bukkit.scheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final ExecutorService mainThread;

    public BukkitScheduler(ExecutorService mainThread) { this.mainThread = mainThread; }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) { return mainThread.submit(task); }
}
