// Stand-in for the host's build queue.
package hudson.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Queue {
    private final List<Item> items = new CopyOnWriteArrayList<>();

    /**
     * Gives a list copy, where the host's getItems gives an array.
     */
    public List<Item> getItems() {
        return List.copyOf(items);
    }

    public Item schedule(Task task, long since, List<Cause> causes) {
        Item item = new Item(task, since, causes);
        items.add(item);
        return item;
    }

    /** What can be queued: a job, or a task of no item. */
    public interface Task {
        String getFullDisplayName();

        default Task getOwnerTask() {
            return this;
        }
    }

    /** What an executor runs: a build, or something nested in one. */
    public interface Executable {
        default Executable getParentExecutable() {
            return null;
        }

        /** -1: unknown. */
        default long getEstimatedDuration() {
            Executable parent = getParentExecutable();
            return parent == null ? -1 : parent.getEstimatedDuration();
        }
    }

    public static class Item {
        public final Task task;
        private final long since;
        private final List<Cause> causes;

        Item(Task task, long since, List<Cause> causes) {
            this.task = task;
            this.since = since;
            this.causes = causes;
        }

        public Task getTask() {
            return task;
        }

        public List<Cause> getCauses() {
            return causes;
        }

        public long getInQueueSince() {
            return since;
        }
    }
}
