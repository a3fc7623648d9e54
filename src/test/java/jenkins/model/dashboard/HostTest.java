/*
 * Gives each test a new Jenkins instance and short helpers that create folders, jobs and builds in
 * it, plus one that runs code as a named user. Setup resets RecentRuns.beforeSeeding to a no-op
 * first, so a hook set by one test does not carry over into the next.
 */
package jenkins.model.dashboard;

import hudson.model.Cause;
import hudson.model.Folder;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.List;
import java.util.Set;

import jenkins.model.Jenkins;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

/**
 * Starts a fresh stand-in host for each test, and builds its item tree.
 */
abstract class HostTest {

    Jenkins jenkins;

    @BeforeEach
    void startHost() {
        RecentRuns.beforeSeeding = job -> { };
        jenkins = new Jenkins();
    }

    static Folder folder(ItemGroup<Item> parent, String name, String... readers) {
        // With no readers the item gets null, which the tests treat as readable by anyone; a set
        // names the only users who may read it.
        return new Folder(parent, name, readers.length == 0 ? null : Set.of(readers));
    }

    static FreeStyleProject job(ItemGroup<Item> parent, String name, String... readers) {
        return new FreeStyleProject(parent, name, readers.length == 0 ? null : Set.of(readers));
    }

    /** A running build, started by the user if any, with changes by the authors. */
    static FreeStyleBuild build(FreeStyleProject job, long start, String user, String... authors) {
        return new FreeStyleBuild(job, start, user == null ? List.of() : List.of(new Cause.UserIdCause(user)), List.of(authors));
    }

    /** A build that finishes after 100 ms, as the host tells the listeners. */
    static FreeStyleBuild finished(FreeStyleProject job, long start) {
        FreeStyleBuild run = build(job, start, null);
        run.finish(100);
        return run;
    }

    static ACLContext as(String user) {
        // The password is null; only the name counts in the permission checks these tests make.
        return ACL.as2(new UsernamePasswordAuthenticationToken(user, null));
    }
}
