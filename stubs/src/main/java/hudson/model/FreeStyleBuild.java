// Stand-in for a build of a plain job, with one change set.
package hudson.model;

import hudson.scm.ChangeLogSet;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import jenkins.scm.RunWithSCM;

public class FreeStyleBuild extends Run<FreeStyleProject, FreeStyleBuild> implements RunWithSCM<FreeStyleProject, FreeStyleBuild> {
    private final ChangeLogSet<ChangeLogSet.Entry> changes;
    /** The authors of the changes, kept once the build has finished; {@code null} until then. */
    private volatile Set<String> culpritIds;

    /** A new running build with changes by the given authors. */
    public FreeStyleBuild(FreeStyleProject job, long start, List<Cause> causes, List<String> authors) {
        super(job, start, causes);
        changes = new ChangeLogSet<>(authors.stream().map(id -> new ChangeLogSet.Entry(new User(id))).toList());
    }

    @Override
    public List<ChangeLogSet<? extends ChangeLogSet.Entry>> getChangeSets() {
        return List.of(changes);
    }

    @Override
    public Set<String> getCulpritIds() {
        Set<String> ids = culpritIds;
        if (ids == null) {
            ids = changes.stream().map(entry -> entry.getAuthor().getId()).collect(Collectors.toCollection(TreeSet::new));
            if (!isBuilding()) {
                culpritIds = ids;
            }
        }
        return ids;
    }

    @Override
    public boolean shouldCalculateCulprits() {
        return culpritIds == null;
    }
}
