// Stand-in for the host's jobs: an item with numbered builds, which can be queued.
package hudson.model;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

public abstract class Job<J extends Job<J, R>, R extends Run<J, R>> extends AbstractItem implements Queue.Task {
    /**
     * Builds live only in memory; the host loads them from disk.
     */
    final ConcurrentSkipListMap<Integer, R> builds = new ConcurrentSkipListMap<>();
    int nextBuildNumber = 1;

    protected Job(ItemGroup<Item> parent, String name, Set<String> readers) {
        super(parent, name, readers);
    }

    public R getBuildByNumber(int number) {
        return builds.get(number);
    }

    public R getLastBuild() {
        return builds.isEmpty() ? null : builds.lastEntry().getValue();
    }

    public R getLastCompletedBuild() {
        return lastCompletedBefore(Integer.MAX_VALUE);
    }

    R lastCompletedBefore(int number) {
        return builds.headMap(number).descendingMap().values().stream().filter(run -> !run.isBuilding()).findFirst().orElse(null);
    }
}
