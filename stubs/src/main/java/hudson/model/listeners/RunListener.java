// Stand-in for the host's build listeners: the host tells every registered one.
package hudson.model.listeners;

import hudson.ExtensionList;
import hudson.model.Run;
import hudson.model.TaskListener;

public abstract class RunListener<R extends Run<?, ?>> {

    public void onCompleted(R run, TaskListener listener) {
    }

    public void onDeleted(R run) {
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fireCompleted(Run<?, ?> run, TaskListener listener) {
        // Ignores each listener's build type, which the host checks before calling it.
        for (RunListener l : ExtensionList.lookup(RunListener.class)) {
            l.onCompleted(run, listener);
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static void fireDeleted(Run<?, ?> run) {
        for (RunListener l : ExtensionList.lookup(RunListener.class)) {
            l.onDeleted(run);
        }
    }
}
