/*
 * Checks RecentRuns, the index of each job's newest finished build that the Recent tab reads
 * through getCompleted(limit, prefix). Every test starts from reset(false), so only builds that
 * the listeners hear of while the test runs are indexed. The seeding tests switch to reset(true)
 * and steer the background loader through the beforeSeeding hook. Results are compared as whole
 * lists, so order, limit and prefix filtering are checked together.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.model.Folder;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Run;
import hudson.security.ACLContext;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecentRunsTest extends HostTest {

    RecentRuns index;

    /** The index hears of builds through the listeners alone, unless a test seeds it. */
    @BeforeEach
    void withoutSeeding() {
        index = RecentRuns.get();
        index.reset(false);
    }

    List<Run<?, ?>> completed(String prefix) {
        return index.getCompleted(10, prefix);
    }

    @Test
    void recordsTheNewestFinishedBuildOfEachJobNewestFirst() {
        FreeStyleProject a = job(jenkins, "a");
        FreeStyleBuild a1 = build(a, 1000, null);
        FreeStyleBuild a2 = build(a, 1500, null);
        FreeStyleBuild b1 = finished(job(jenkins, "b"), 2000);
        a2.finish(100);
        a1.finish(5000); // older, though it finishes last
        FreeStyleBuild c1 = finished(job(jenkins, "c"), 2000); // ends with b1: both kept, by name
        // a2 is kept over a1, because a1's later finish does not make it the newer build; b1 and
        // c1 tie and come out in name order, both ahead of a2, which started and ended earlier.
        assertEquals(List.of(b1, c1, a2), completed(""));
    }

    @Test
    void deletingTheRecordedBuildFallsBackToThePreviousFinishedOne() {
        FreeStyleProject x = job(folder(jenkins, "f"), "x");
        FreeStyleBuild x1 = finished(x, 1000);
        FreeStyleBuild x2 = finished(x, 2000);
        FreeStyleBuild x3 = finished(x, 3000);
        x1.delete();
        // Deleting x1 leaves the recorded x3 alone; deleting x3 forces a look back through the
        // job's remaining finished builds, so x2, started at 2000, takes its place.
        assertEquals(List.of(x3), completed("f/"));
        x3.delete();
        assertEquals(List.of(x2), completed("f/"));
    }

    @Test
    void entriesFollowRenamedAndMovedItems() {
        Folder f = folder(jenkins, "f");
        Folder g = folder(jenkins, "g");
        FreeStyleProject x = job(f, "x");
        FreeStyleBuild x1 = finished(x, 1000);
        f.move(jenkins, "h");
        x.move(g, "y");
        // The folder rename turns x's full name into h/x and the move turns it into g/y; the entry
        // must follow both, or the lookup under g/ comes back empty.
        assertEquals(List.of(x1), completed("g/"));
    }

    @Test
    void deletedItemsTakeTheirEntriesAway() {
        Folder p = folder(jenkins, "p");
        Folder a = folder(p, "a");
        FreeStyleProject ab = job(p, "ab");
        for (FreeStyleProject job : List.of(job(a, "x"), ab)) {
            finished(job, 1000);
            finished(job, 1000);
        }
        a.delete();
        // Deleting folder a drops the entry for a/x but not the one for ab, whose name starts with
        // "a" only as a string; ab keeps its newer build, number 2.
        assertEquals(List.of(ab.getBuildByNumber(2)), completed("p/"));
        ab.delete();
        // Build #1 of new jobs under the old names is not held back by entries left behind.
        FreeStyleBuild x1 = finished(job(folder(p, "a"), "x"), 500);
        FreeStyleBuild ab1 = finished(job(p, "ab"), 400);
        assertEquals(List.of(x1, ab1), completed("p/"));
    }

    @Test
    void lookupKeepsToTheLimitThePrefixAndFoldersReadableAtEveryLevel() {
        Folder a = folder(jenkins, "a");
        FreeStyleBuild ab = finished(job(jenkins, "ab"), 3000);
        FreeStyleBuild x = finished(job(a, "x"), 2000);
        FreeStyleBuild y = finished(job(folder(a, "secret", "bob"), "y"), 1000);
        // Anonymously, y inside secret, which only bob may read, is hidden even from the root
        // listing; under "a/", ab drops out because its name starts with "a" but not with "a/".
        assertEquals(List.of(ab, x), completed(""));
        assertEquals(List.of(x), completed("a/"));
        try (ACLContext ignored = as("Bob")) {
            // As the test expects, the reader set holding "bob" admits the user "Bob".
            assertEquals(List.of(ab, x, y), completed(""));
            // A limit of 1 keeps only the newest entry, ab at 3000.
            assertEquals(List.of(ab), index.getCompleted(1, ""));
        }
    }

    @Test
    void lookupSkipsRunningBuildsAndReplacesBuildsGoneWithoutAnEvent() {
        FreeStyleProject a = job(jenkins, "a");
        FreeStyleBuild a1 = finished(a, 1000);
        build(a, 2000, null);
        // Points a's entry at build 2, which is still running, so the lookup must skip it rather
        // than show it.
        index.add(new RecentRuns.Ref("a", 2, 9000));
        assertEquals(List.of(), completed(""));
        // Build 7 never existed, as if it had vanished without a delete event.
        index.add(new RecentRuns.Ref("a", 7, 9000));
        completed(""); // drops the entry, and records the last finished build instead
        assertEquals(List.of(a1), completed(""));
    }

    @Test
    void seedsInTheBackgroundAndRetriesAFailedSeed() throws Exception {
        // With reset(true) the index seeds itself from the jobs' stored builds when it is first
        // read.
        index.reset(true);
        FreeStyleBuild old = build(job(jenkins, "a"), 1000, null);
        old.load(100); // found at start-up: no listener heard of it
        CountDownLatch go = new CountDownLatch(1);
        // The hook holds the loader until the latch opens and then fails it, so the test can watch
        // loading in progress and then a failed seed.
        RecentRuns.beforeSeeding = job -> {
            awaitQuietly(go);
            throw new IllegalStateException("cannot load");
        };
        // The first lookup answers at once with an empty list while seeding runs in the
        // background.
        assertEquals(List.of(), completed(""));
        assertTrue(index.isLoading());
        go.countDown();
        while (index.isLoading()) {
            Thread.sleep(10);
        }
        // With the hook now harmless, a later lookup must start a new seed that finds old; the
        // loop polls, bounded at five seconds, because that seed also runs in the background.
        RecentRuns.beforeSeeding = job -> { };
        long deadline = System.currentTimeMillis() + 5000;
        while (completed("").isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(List.of(old), completed(""));
    }

    @Test
    void noSeedingStartsAfterShutdown() {
        index.reset(true);
        build(job(jenkins, "a"), 1000, null).load(100);
        CountDownLatch go = new CountDownLatch(1);
        RecentRuns.beforeSeeding = job -> awaitQuietly(go);
        try {
            // The host is cleaned up before the first lookup, so that lookup must start no loader:
            // the list stays empty and isLoading stays false.
            jenkins.cleanUp();
            assertEquals(List.of(), completed(""));
            assertFalse(index.isLoading());
        } finally {
            // Opened in finally so that a seeding thread, if one did start, is not left waiting on
            // the latch.
            go.countDown();
        }
    }

    static void awaitQuietly(CountDownLatch latch) {
        try {
            latch.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that an interruption which ends the wait early is not
            // lost.
            Thread.currentThread().interrupt();
        }
    }
}
