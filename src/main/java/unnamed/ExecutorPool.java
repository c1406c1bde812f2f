/*
 * Spreads tasks over a fixed array of single-threaded executors chosen by player UUID. Work for
 * one player therefore runs in submission order on one thread, while different players can run in
 * parallel. shutdownAll stops every executor from accepting new tasks.
 */
package unnamed;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ExecutorPool {
    private final ExecutorService[] executors;
    
    /**
     * Size must be at least 1, or the modulo in executeForPlayer divides by zero.
     */
    private ExecutorPool(int size) {
        this.executors = new ExecutorService[size];
        for (int i = 0; i < size; ++i) {
            this.executors[i] = Executors.newSingleThreadExecutor();
        }
    }
    
    // Tasks of the same player always run on the same single-threaded executor
    private void executeForPlayer(UUID uuid, Runnable task) {
        // The remainder is negative for a negative hash, and abs folds it back into range.
        // Example: with 4 executors, -7 % 4 = -3, which gives index 3.
        int index = Math.abs(uuid.hashCode() % this.executors.length);
        this.executors[index].execute(task);
    }
    
    private void shutdownAll() {
        for (ExecutorService executor : this.executors) {
            executor.shutdown();
        }
    }
}
