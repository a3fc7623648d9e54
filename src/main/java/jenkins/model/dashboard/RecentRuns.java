package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Extension;
import hudson.ExtensionList;
import hudson.init.Terminator;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Job;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.RunListener;
import hudson.security.ACL;
import hudson.security.ACLContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import jenkins.model.Jenkins;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.springframework.security.access.AccessDeniedException;

/**
 * The most recently completed build of each job, across all items.
 *
 * <p>
 * The index is kept in memory, seeded once in the background and then kept up
 * to date by listeners:
 *
 * <pre>
 *  - a completed build is added on completion, replacing the last recorded one,
 *  - a deleted build falls back to the previous completed one, if any,
 *  - a renamed item is moved to its new full name,
 *  - a deleted item is removed, taking all the jobs inside a deleted folder
 *    away.
 * </pre>
 *
 * Stale entries are removed when they are looked up, at which point the last
 * completed build of the same job, if any, is added instead.
 */
@Extension
@Restricted(NoExternalUse.class)
public final class RecentRuns extends RunListener<Run<?, ?>> {

    private static final Logger LOGGER = Logger.getLogger(RecentRuns.class.getName());

    /**
     * A build, identified by its job and number. Lightweight, so it can be kept
     * in a sorted set without holding on to the {@link Run} itself.
     */
    record Ref(String job, int number, long endTime) implements Comparable<Ref> {

        static Ref of(Run<?, ?> run) {
            // End time is start plus duration, so a build that started at 1000 ms and ran 250 ms
            // ends at 1250. The key is the job's full name at the time this is called.
            return new Ref(run.getParent().getFullName(), run.getNumber(), run.getStartTimeInMillis() + run.getDuration());
        }

        @Override
        public int compareTo(Ref other) {
            // Kept consistent with NEWEST_FIRST so that the heap in newestFirstInside yields
            // newest first. The tie-breakers matter because the sorted set treats a comparison of
            // zero as a duplicate: without them, two jobs ending in the same millisecond would
            // keep only one entry.
            return NEWEST_FIRST.compare(this, other);
        }
    }

    /**
     * Newest first, ordered by completion. Equal completions are further
     * ordered by job name and number.
     */
    private static final Comparator<Ref> NEWEST_FIRST
        = Comparator.comparingLong(Ref::endTime).reversed().thenComparing(Ref::job).thenComparingInt(Ref::number);

    /**
     * The index itself: the one build recorded for each job, keyed by full
     * name so that folders can be handled as ranges of keys.
     */
    private final ConcurrentNavigableMap<String, Ref> refs = new ConcurrentSkipListMap<>();

    /**
     * Guards the updates of {@link #refs} and {@link #newestFirst}, keeping the
     * two in sync.
     */
    private final Object lock = new Object();

    /**
     * The same entries as {@link #refs}, newest first.
     */
    private final NavigableSet<Ref> newestFirst = new ConcurrentSkipListSet<>(NEWEST_FIRST);

    /**
     * Set once seeding has been started.
     */
    private final AtomicBoolean seeded = new AtomicBoolean();

    /**
     * Set while the index is being seeded, and cleared once done.
     */
    private volatile boolean loading;

    /**
     * Set at shutdown; no seeding is started or continued afterwards.
     */
    private volatile boolean stopped;

    /**
     * The thread seeding the index, if any, so that it can be interrupted at
     * shutdown.
     */
    private volatile Thread seeder;

    public static RecentRuns get() {
        return ExtensionList.lookupSingleton(RecentRuns.class);
    }

    @Override
    public void onCompleted(Run<?, ?> run, @NonNull TaskListener listener) {
        add(run);
    }

    @Override
    public void onDeleted(Run<?, ?> run) {
        String job = run.getParent().getFullName();
        synchronized (lock) {
            Ref ref = refs.get(job);
            // Deleting any build other than the recorded one leaves the index as it is.
            if (ref == null || ref.number() != run.getNumber()) {
                return;
            }
            remove(ref);
        }
        // This runs outside the lock. If a newer build completes meanwhile, add keeps the newer
        // one, since it has the higher number.
        Run<?, ?> previous = run.getPreviousCompletedBuild();
        if (previous != null) {
            add(previous);
        }
    }

    private void add(Run<?, ?> run) {
        synchronized (lock) {
            add(Ref.of(run));
        }
    }

    /**
     * Adds the build, unless a higher-numbered one of the same job is already
     * in the index.
     */
    void add(Ref ref) {
        synchronized (lock) {
            Ref existing = refs.get(ref.job());
            // An equal number still replaces the entry, so the same build can be re-recorded under
            // a new name. A late or seeded older build never displaces a newer one.
            if (existing != null && existing.number() > ref.number()) {
                return;
            }
            if (existing != null) {
                // The old entry is found in the set by its end time, job and number. It must leave
                // before the new one goes in, or the job would appear twice in newestFirst.
                newestFirst.remove(existing);
            }
            refs.put(ref.job(), ref);
            newestFirst.add(ref);
        }
    }

    /**
     * Removes the build, if it is the one currently recorded for its job.
     */
    private void remove(Ref ref) {
        // Callers hold the lock. The two-argument remove only succeeds if the map still holds this
        // exact entry, so an entry replaced meanwhile is kept.
        if (refs.remove(ref.job(), ref)) {
            newestFirst.remove(ref);
        }
    }

    /**
     * Moves the entry of a renamed or relocated job to its new full name.
     */
    private void moved(String oldFullName, String newFullName) {
        synchronized (lock) {
            Ref ref = refs.get(oldFullName);
            if (ref != null) {
                remove(ref);
                // Number and end time carry over, so the entry keeps its place apart from the
                // job-name tie-breaker.
                add(new Ref(newFullName, ref.number(), ref.endTime()));
            }
        }
    }

    /**
     * Removes a deleted job, or all the jobs inside a deleted folder.
     */
    private void deleted(Item item) {
        String fullName = item.getFullName();
        synchronized (lock) {
            // Jobs are dropped by exact name. Any other item is treated as a folder, and the
            // trailing '/' keeps folder "a" from taking job "ab".
            if (item instanceof Job) {
                Ref ref = refs.get(fullName);
                if (ref != null) {
                    remove(ref);
                }
            } else {
                // Copied first, as the removals modify the map being viewed.
                for (Ref ref : List.copyOf(inside(fullName + "/"))) {
                    remove(ref);
                }
            }
        }
    }

    /**
     * The builds recorded for full names starting with the given prefix, as a
     * view of {@link #refs}. {@code '\uffff'} serves as the upper bound of that
     * range.
     */
    private Collection<Ref> inside(String prefix) {
        // The prefix "a/" covers "a/b" and "a/b/c" but not "a0" or "a".
        return refs.subMap(prefix, true, prefix + '\uffff', false).values();
    }

    /**
     * The builds recorded below the given prefix, newest first, taken one by
     * one from a heap.
     */
    private Iterable<Ref> newestFirstInside(String prefix) {
        // The heap is filled once, when this is called, so later index changes are not seen.
        // Polling drains it, so the iterable yields its entries only once. Only as many entries as
        // are consumed get ordered.
        PriorityQueue<Ref> queue = new PriorityQueue<>(inside(prefix));
        return () -> new Iterator<Ref>() {
            @Override
            public boolean hasNext() {
                return !queue.isEmpty();
            }

            @Override
            public Ref next() {
                Ref next = queue.poll();
                if (next == null) {
                    throw new NoSuchElementException();
                }
                return next;
            }
        };
    }

    /**
     * The most recently completed builds, newest first, of the jobs the caller
     * may read whose {@linkplain Item#getFullName() full names} start with the
     * given prefix; an empty prefix covers all jobs.
     *
     * A stale entry found on the way is replaced by the last completed build
     * of its job, if any.
     */
    @NonNull
    public List<Run<?, ?>> getCompleted(int limit, @NonNull String prefix) {
        seedOnce();
        // The full set is live and weakly consistent: entries replaced during the loop may or may
        // not be visited.
        Iterable<Ref> candidates = prefix.isEmpty() ? newestFirst : newestFirstInside(prefix);
        ReadableFolders folders = new ReadableFolders();
        List<Run<?, ?>> result = new ArrayList<>();
        for (Ref ref : candidates) {
            // A limit of zero or less gives an empty list.
            if (result.size() >= limit) {
                break;
            }
            // The parent folders are resolved once per call, checking read
            // permission at each level.
            int slash = ref.job().lastIndexOf('/');
            // Top-level jobs live directly in Jenkins. A folder that is missing or unreadable
            // makes every job below it be skipped.
            ItemGroup<?> parent = slash < 0 ? Jenkins.get() : folders.get(ref.job().substring(0, slash));
            // This compares identity, skipping entries that were replaced or removed since
            // iteration began.
            if (parent == null || refs.get(ref.job()) != ref) {
                continue;
            }
            if (!(ReadableFolders.readableItem(parent, ref.job().substring(slash + 1)) instanceof Job<?, ?> job)) {
                continue;
            }
            Run<?, ?> run = job.getBuildByNumber(ref.number());
            // The build is gone without a deletion being seen, so the job's last completed build
            // takes its place.
            if (run == null) {
                synchronized (lock) {
                    remove(ref);
                }
                Run<?, ?> last = lastCompletedBuild(job);
                if (last != null) {
                    add(last);
                }
                continue;
            }
            // A build still running is skipped but stays in the index.
            if (!run.isBuilding()) {
                result.add(run);
            }
        }
        return result;
    }

    /**
     * Resolves readable item groups by full name, memoized.
     */
    private static final class ReadableFolders {

        /**
         * Also keeps the {@code null}s of unreadable or missing groups.
         */
        private final Map<String, ItemGroup<?>> folders = new HashMap<>();

        @CheckForNull
        ItemGroup<?> get(String fullName) {
            // containsKey tells a cached null apart from a name not yet looked up.
            if (folders.containsKey(fullName)) {
                return folders.get(fullName);
            }
            int slash = fullName.lastIndexOf('/');
            // Each ancestor is resolved once per call. An unreadable ancestor makes every group
            // below it null.
            ItemGroup<?> parent = slash < 0 ? Jenkins.get() : get(fullName.substring(0, slash));
            ItemGroup<?> folder
                = parent != null && readableItem(parent, fullName.substring(slash + 1)) instanceof ItemGroup<?> group ? group : null;
            folders.put(fullName, folder);
            return folder;
        }

        /**
         * The named item in the item group, if readable.
         */
        @CheckForNull
        static Item readableItem(ItemGroup<?> group, String name) {
            try {
                Item item = group.getItem(name);
                return item != null && item.hasPermission(Item.READ) ? item : null;
            } catch (AccessDeniedException e) {
                return null;
            }
        }
    }

    /**
     * @return whether the index is still being seeded.
     */
    public boolean isLoading() {
        return loading;
    }

    /**
     * Seeds the index in the background, once, unless stopped.
     */
    private void seedOnce() {
        // Only the caller that wins the compareAndSet starts a seeder. None is started after
        // shutdown.
        if (stopped || !seeded.compareAndSet(false, true)) {
            return;
        }
        // This is set before the thread starts, so isLoading is already true when the first lookup
        // returns.
        loading = true;
        Thread thread = new Thread(this::seed, "Dashboard recent builds");
        thread.setDaemon(true); // must not keep the VM from going down
        thread.setPriority(Thread.MIN_PRIORITY);
        seeder = thread;
        thread.start();
    }

    /**
     * Stops seeding at shutdown.
     */
    @Terminator
    public static void stop() {
        RecentRuns recentRuns = ExtensionList.lookupSingleton(RecentRuns.class);
        recentRuns.stopped = true;
        Thread thread = recentRuns.seeder;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Fills the index from the last completed builds of all jobs. Entries
     * already recorded by the listeners are only replaced by builds with a
     * higher number.
     */
    void seed() {
        boolean done = false;
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) { // sees all jobs; reads are checked on lookup
            Jenkins jenkins = Jenkins.get();
            for (Job job : jenkins.allItems(Job.class)) {
                // Checked for each job, since interrupting the thread alone need not end the loop.
                // The finally block still runs, and stopped keeps seeding from restarting.
                if (stopped) {
                    return;
                }
                // A hook run before each job is loaded. By default it does nothing.
                beforeSeeding.accept(job);
                Run<?, ?> run;
                try {
                    run = job.getLastCompletedBuild();
                } catch (RuntimeException e) { // one broken job must not spoil the others
                    LOGGER.log(Level.FINE, "Failed to load the last build of " + job.getFullName(), e);
                    continue;
                }
                if (run == null) {
                    continue;
                }
                Ref ref = Ref.of(run);
                synchronized (lock) {
                    // Only record the job if it is still there under this name,
                    // as it may have been moved or deleted meanwhile.
                    String name = job.getFullName();
                    // The name is read again under the lock, so a rename or delete handled by the
                    // listeners is not undone.
                    if (jenkins.getItemByFullName(name, Job.class) == job) {
                        add(new Ref(name, ref.number(), ref.endTime()));
                    }
                }
            }
            done = true;
        } catch (RuntimeException e) {
            LOGGER.log(Level.WARNING, "Failed to load recent runs", e);
        } finally {
            loading = false;
            seeder = null;
            // After a failure or a stop, seeded is cleared, so only the next lookup that is not
            // stopped seeds again.
            if (!done) { // let it be started again on the next lookup
                seeded.set(false);
            }
        }
    }

    @CheckForNull
    private static Run<?, ?> lastCompletedBuild(Job<?, ?> job) {
        try {
            return job.getLastCompletedBuild();
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, "Failed to load the last build of " + job.getFullName(), e);
            return null;
        }
    }

    /**
     * Called before each job is seeded.
     */
    static volatile Consumer<Job<?, ?>> beforeSeeding = job -> {};

    /**
     * Forgets all entries.
     *
     * @param seed whether to seed the index again when it is next needed
     */
    void reset(boolean seed) {
        synchronized (lock) {
            refs.clear();
            newestFirst.clear();
        }
        // reset(false) marks the index as seeded, so no seeding follows. This happens outside the
        // lock.
        seeded.set(!seed);
    }

    @Extension
    @Restricted(NoExternalUse.class)
    public static final class ItemTracker extends ItemListener {

        @Override
        public void onLocationChanged(Item item, String oldFullName, String newFullName) {
            RecentRuns.get().moved(oldFullName, newFullName);
        }

        @Override
        public void onDeleted(Item item) {
            RecentRuns.get().deleted(item);
        }
    }
}
