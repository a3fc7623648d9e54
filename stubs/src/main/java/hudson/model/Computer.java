// Stand-in for the host's computers: executors that are added as work needs them.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Computer {
    private final List<Executor> executors = new CopyOnWriteArrayList<>();

    public List<Executor> getAllExecutors() {
        return executors;
    }

    /** Runs the executable, started at the given time, on an idle executor or a new one. */
    public Executor start(Queue.Executable executable, long since) {
        // Adds an executor whenever none is idle, unlike the host, whose computers have a fixed
        // number of executors.
        Executor executor = executors.stream().filter(e -> e.executable == null).findFirst().orElseGet(() -> {
            Executor added = new Executor();
            executors.add(added);
            return added;
        });
        executor.since = since;
        executor.executable = executable;
        return executor;
    }

    /** Frees the executors running the build or something nested in it. */
    void release(Run<?, ?> run) {
        for (Executor executor : executors) {
            for (Queue.Executable current = executor.executable; current != null; current = current.getParentExecutable()) {
                if (current == run) {
                    executor.executable = null;
                }
            }
        }
    }
}
