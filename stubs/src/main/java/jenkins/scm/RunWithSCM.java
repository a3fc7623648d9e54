// Stand-in for the host's builds with changes.
package jenkins.scm;

import hudson.model.Job;
import hudson.model.Run;
import hudson.scm.ChangeLogSet;

import java.util.List;
import java.util.Set;

/**
 * No default culprit helpers, unlike the host's.
 */
public interface RunWithSCM<J extends Job<J, R>, R extends Run<J, R>> {
    List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets();

    Set<String> getCulpritIds();

    boolean shouldCalculateCulprits();
}
