/*
 * Checks RecentTab, the dashboard tab that lists running, queued and finished builds. The tab is
 * taken from Dashboard.getTabs(), and its Model groups entries, each carrying a value and the
 * current user's involvement. Builds run on the host's first computer, and the model must map the
 * returned Executor back to its build, even through a nested executable. Times are offsets from
 * now on the real clock, so the text checks rely on margins of whole minutes.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Folder;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Queue;
import hudson.security.ACLContext;

import java.util.List;

import jenkins.model.dashboard.RecentTab.Entry;
import jenkins.model.dashboard.RecentTab.Involvement;

import org.junit.jupiter.api.Test;

class RecentTabTest extends HostTest {

    static final long MINUTE = 60_000;

    final long now = System.currentTimeMillis();

    static RecentTab tab(ItemGroup<Item> group) {
        // Recent is the only tab getTabs builds, on the root and on folders alike, so index 0 is
        // it.
        return (RecentTab) new Dashboard(group).getTabs().get(0);
    }

    Executor running(FreeStyleBuild run) {
        Computer computer = jenkins.getComputers().get(0);
        return computer.start(run, run.getStartTimeInMillis());
    }

    static Queue.Executable nestedIn(FreeStyleBuild run) {
        // An executable whose parent is the given build, like a sub-task that runs for it on
        // another executor.
        return new Queue.Executable() {
            @Override
            public Queue.Executable getParentExecutable() {
                return run;
            }
        };
    }

    static <T> List<T> values(List<Entry<T>> entries) {
        return entries.stream().map(Entry::value).toList();
    }

    @Test
    void theTabShowsOnTheRootAndOnFoldersWithABadgeCountingRunningBuilds() {
        Folder f = folder(jenkins, "f");
        RecentTab root = tab(jenkins);
        assertEquals("Recent", root.getDisplayName());
        assertNull(root.getBadge());
        running(build(job(f, "x"), now, null));
        running(build(job(jenkins, "y"), now, null));
        // x in f and y at the root both count at the root, giving 2; f counts only x, and the
        // empty folder g gets no badge at all rather than 0.
        assertEquals("2", root.getBadge().getText());
        assertEquals("1 running", tab(f).getBadge().getTooltip());
        assertNull(tab(folder(jenkins, "g")).getBadge());
    }

    @Test
    void theModelListsRunningQueuedAndFinishedBuildsOfTheFolderTheUsersFirst() {
        RecentRuns.get().reset(false);
        Folder f = folder(jenkins, "f");
        FreeStyleProject x = job(f, "x");
        FreeStyleProject y = job(f, "y");
        FreeStyleProject top = job(jenkins, "top");
        FreeStyleBuild x1 = finished(x, now - 9 * MINUTE);
        FreeStyleBuild x2 = build(x, now - 5 * MINUTE, "alice");
        FreeStyleBuild y1 = build(y, now - MINUTE, null);
        // Nested executables of x2 and y1 run on their own executors; executorOf must find x2
        // through its nested one, yet pick y1's own executor once y1 has one.
        Executor nestedInX2 = jenkins.getComputers().get(0).start(nestedIn(x2), now);
        jenkins.getComputers().get(0).start(nestedIn(y1), now);
        Executor y1Itself = running(y1);
        // top lies outside f, so its running, queued and finished builds must not appear in f's
        // model.
        running(build(top, now, null));
        Queue.Item queuedX = jenkins.getQueue().schedule(x, now, List.of());
        Queue.Item queuedTask = jenkins.getQueue().schedule(() -> "cleanup", now, List.of());
        Queue.Item queuedTop = jenkins.getQueue().schedule(top, now, List.of());
        FreeStyleBuild y0 = finished(job(folder(f, "sub"), "z"), now - MINUTE);
        finished(top, now);
        try (ACLContext ignored = as("alice")) {
            RecentTab.Model model = tab(f).getModel();
            // x2 comes first because alice started it, even though y1 started four minutes later.
            assertEquals(List.of(x2, y1), values(model.running()));
            assertEquals(Involvement.STARTED, model.running().get(0).involvement());
            assertSame(nestedInX2, model.executorOf(x2));
            assertSame(y1Itself, model.executorOf(y1));
            assertEquals(List.of(queuedX), values(model.queued()));
            // y0, two levels down in f/sub, is included, and its later start (now minus 1 minute
            // against now minus 9) puts it before x1.
            assertEquals(List.of(y0, x1), values(model.finished()));
            assertEquals(List.of(queuedX, queuedTask, queuedTop), values(tab(jenkins).getModel().queued()));
        }
    }

    @Test
    void involvementComesFromTheCauseTheChangesOrTheCulprits() {
        FreeStyleProject x = job(jenkins, "x");
        FreeStyleBuild started = build(x, now, "Alice");
        FreeStyleBuild changing = build(x, now, null, "bob", "alice");
        // The cause names Alice and the query names alice, so user ids are compared without case.
        assertEquals(Involvement.STARTED, RecentTab.involvement(started, "alice"));
        assertEquals(Involvement.CHANGES, RecentTab.involvement(changing, "alice"));
        assertEquals(Involvement.NONE, RecentTab.involvement(changing, null));
        changing.finish(100);
        assertEquals(Involvement.CHANGES, RecentTab.involvement(changing, "alice"));
        // The culprits are read before the last check; carol appears neither among them nor among
        // the authors.
        changing.getCulpritIds();
        assertEquals(Involvement.NONE, RecentTab.involvement(changing, "carol"));
    }

    @Test
    void involvedEntriesComeFirstAndEachListIsCappedButNotItsCount() {
        FreeStyleProject x = job(jenkins, "x");
        for (int i = 0; i < 60; i++) {
            jenkins.getQueue().schedule(x, now, i == 59 ? List.of(new Cause.UserIdCause("alice")) : List.of());
        }
        try (ACLContext ignored = as("alice")) {
            RecentTab.Model model = tab(jenkins).getModel();
            assertEquals(60, model.queuedCount());
            // All 60 items are counted, but only 50 are listed; alice's item was scheduled last
            // yet comes first, so involvement sorting happens before the cap.
            assertEquals(50, model.queued().size());
            assertEquals(Involvement.STARTED, model.queued().get(0).involvement());
            assertEquals(Involvement.NONE, model.queued().get(1).involvement());
        }
    }

    @Test
    void namesAreRelativeToTheDashboardAndTimesAreRough() {
        Folder f = folder(jenkins, "f");
        FreeStyleProject x = job(f, "x");
        FreeStyleProject top = job(jenkins, "top");
        Queue.Task branch = new Queue.Task() {
            @Override
            public String getFullDisplayName() {
                return "f \u00bb x \u00bb main";
            }

            @Override
            public Queue.Task getOwnerTask() {
                return x;
            }
        };
        RecentTab inF = tab(f);
        // nameOf strips the dashboard's own path: x in f becomes "x", and top, outside f, keeps
        // its full name; at the root, x becomes "f » x".
        assertEquals("x", inF.nameOf(x));
        assertEquals("top", inF.nameOf(top));
        assertEquals("f \u00bb x", tab(jenkins).nameOf(x));
        assertEquals("x \u00bb main", inF.nameOfTask(branch));
        assertEquals("x", inF.nameOfTask(x));
        assertEquals("2 minutes", inF.startedAgo(build(x, now - 2 * MINUTE - 1000, null)));
        assertEquals("3 hours", inF.waitingFor(jenkins.getQueue().schedule(x, now - 3 * 60 * MINUTE, List.of())));
        build(top, now, null).finish(10 * MINUTE);
        // top's finished build took 10 minutes and this one started 2 minutes before now, which
        // leaves 8; the time that passes after now is read puts the remainder just under 8, which
        // rounds down to 7.
        assertEquals("7 minutes", inF.remaining(running(build(top, now - 2 * MINUTE, null))));
        assertNull(inF.remaining(running(build(job(jenkins, "new"), now, null))));
        // After 200 minutes the 10-minute estimate has run out, and the result is null rather than
        // a negative span.
        assertNull(inF.remaining(running(build(top, now - 200 * MINUTE, null))));
        assertNull(inF.remaining(null));
    }

    @Test
    void roughTimeSpans() {
        // Under 60000 ms, negatives included, the result is less than a minute. 599999 gives 9,
        // but 2220000 (37 minutes) gives 35 and 3599999 gives 55, so larger counts drop to a
        // multiple of five. 5400000 (90 minutes) gives 1 hour, 86399999 gives 23 hours, and
        // 169200000 (47 hours) gives 1 day.
        String[][] cases = {
            {"-5000", "less than a minute"}, {"59999", "less than a minute"}, {"60000", "1 minute"},
            {"599999", "9 minutes"}, {"2220000", "35 minutes"}, {"3599999", "55 minutes"}, {"5400000", "1 hour"},
            {"86399999", "23 hours"}, {"169200000", "1 day"}, {"172800000", "2 days"},
        };
        for (String[] c : cases) {
            // The input is passed as the failure message, so a failing row names itself.
            assertEquals(c[1], RecentTab.roughTimeSpan(Long.parseLong(c[0])), c[0]);
        }
    }
}
