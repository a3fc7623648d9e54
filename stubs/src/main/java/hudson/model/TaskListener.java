// Stand-in for the host's build log sink.
package hudson.model;

/**
 * Lacks the host's getLogger.
 */
public interface TaskListener {
    TaskListener NULL = new TaskListener() {
    };
}
