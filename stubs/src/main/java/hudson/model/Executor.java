// Stand-in for the host's executors: one runs one executable at a time.
package hudson.model;

public class Executor {
    volatile Queue.Executable executable;
    volatile long since;

    public Queue.Executable getCurrentExecutable() {
        return executable;
    }

    /** 0 or less: unknown. */
    public long getEstimatedRemainingTimeMillis() {
        long estimate = estimate();
        return estimate < 0 ? -1 : Math.max(0, estimate - elapsed());
    }

    /** Running for more than ten times the estimate. */
    public boolean isLikelyStuck() {
        long estimate = estimate();
        // An unknown estimate never counts as stuck here; the host then uses a fixed limit of a
        // day.
        return estimate >= 0 && elapsed() > 10 * estimate;
    }

    private long estimate() {
        Queue.Executable current = executable;
        return current == null ? -1 : current.getEstimatedDuration();
    }

    private long elapsed() {
        return System.currentTimeMillis() - since;
    }
}
