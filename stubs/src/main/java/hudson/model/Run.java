// Stand-in for the host's builds: numbered in their job, running until finished.
package hudson.model;

import hudson.model.listeners.RunListener;

import java.util.List;

import jenkins.model.Jenkins;

public abstract class Run<J extends Job<J, R>, R extends Run<J, R>> implements Queue.Executable {
    private final J parent;
    private final int number;
    private final long start;
    private final List<Cause> causes;
    private volatile long duration;
    private volatile boolean building = true;

    /** A new running build of the job. */
    @SuppressWarnings("unchecked")
    protected Run(J parent, long start, List<Cause> causes) {
        this.parent = parent;
        this.start = start;
        this.causes = causes;
        number = parent.nextBuildNumber++;
        parent.builds.put(number, (R) this);
    }

    public J getParent() {
        return parent;
    }

    public int getNumber() {
        return number;
    }

    public long getStartTimeInMillis() {
        return start;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isBuilding() {
        return building;
    }

    public List<Cause> getCauses() {
        return causes;
    }

    public R getPreviousCompletedBuild() {
        return parent.lastCompletedBefore(number);
    }

    /** The previous finished build's duration; -1 without one. */
    @Override
    public long getEstimatedDuration() {
        // Only the previous finished build counts here; the host's estimate comes from the job,
        // averaging several recent builds.
        R previous = getPreviousCompletedBuild();
        return previous == null ? -1 : previous.getDuration();
    }

    /** Records the build as finished, as found at start-up: no listener hears of it. */
    public void load(long duration) {
        this.duration = duration;
        building = false;
    }

    /** Finishes the build as the host does: its executors are freed and every RunListener is told. */
    public void finish(long duration) {
        Jenkins.get().getComputers().forEach(computer -> computer.release(this));
        load(duration);
        RunListener.fireCompleted(this, TaskListener.NULL);
    }

    /** Deletes the build, telling every RunListener. */
    public void delete() {
        parent.builds.remove(number);
        RunListener.fireDeleted(this);
    }
}
