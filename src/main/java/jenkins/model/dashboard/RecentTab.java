package jenkins.model.dashboard;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import hudson.Functions;
import hudson.Util;
import hudson.model.Cause;
import hudson.model.Computer;
import hudson.model.Executor;
import hudson.model.Item;
import hudson.model.Queue;
import hudson.model.Run;
import hudson.model.User;
import hudson.scm.ChangeLogSet;

import jakarta.servlet.ServletException;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import jenkins.management.Badge;
import jenkins.model.Jenkins;
import jenkins.model.Tab;
import jenkins.scm.RunWithSCM;

import org.kohsuke.accmod.Restricted;
import org.kohsuke.accmod.restrictions.NoExternalUse;
import org.kohsuke.stapler.ResponseImpl;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;
import org.kohsuke.stapler.verb.GET;

/**
 * The recent tab of the dashboard: the running builds, the queued items and
 * the most recently finished builds of the items shown, the latter taken from
 * the {@link RecentRuns index}.
 *
 * Entries the current user is involved with, by having started them or by
 * having authored changes in them, are listed first.
 */
@Restricted(NoExternalUse.class)
public class RecentTab extends Tab implements Dashboard.ShownInItemGroups {

    /**
     * Maximum entries per section, after ordering by involvement.
     */
    static final int LIMIT = 50;
    /**
     * How many finished builds are looked at, to find those involving the
     * current user.
     */
    static int FINISHED_CANDIDATES = 200;
    /**
     * The number of entries shown in a section until expanded.
     */
    static final int COLLAPSED_QUEUE_SIZE = 3;

    public RecentTab(@NonNull Dashboard dashboard) {
        super(dashboard);
    }

    @NonNull
    public Dashboard getDashboard() {
        return (Dashboard) getObject();
    }

    @Override
    public String getIconFileName() {
        return "symbol-clock";
    }

    @Override
    public String getDisplayName() {
        return Messages.RecentTab_DisplayName();
    }

    /**
     * No URL of its own.
     */
    @Override
    public String getUrlName() {
        return null;
    }

    /**
     * The number of running builds, if any.
     */
    @Override
    public Badge getBadge() {
        return badge(getRunningExecutors(getDashboard()).size());
    }

    /**
     * The badge for the running builds of an already computed model.
     */
    @Restricted(NoExternalUse.class)
    @CheckForNull
    public Badge badgeFor(@NonNull Model model) {
        // This reuses the model's count instead of scanning all executors again, as getBadge does.
        return badge(model.runningCount());
    }

    @CheckForNull
    private static Badge badge(int running) {
        // No badge is shown when nothing is running.
        if (running == 0) {
            return null;
        }
        return new Badge(Integer.toString(running), Messages.RecentTab_RunningBadge(running), Badge.Severity.INFO);
    }

    /**
     * Whether the index of finished builds is still being seeded.
     */
    @Restricted(NoExternalUse.class) // template
    public boolean isLoading() {
        return RecentRuns.get().isLoading();
    }

    /**
     * Collapsed size of a section, for the template.
     */
    public int getCollapsedQueueSize() {
        return COLLAPSED_QUEUE_SIZE;
    }

    /**
     * The given item's display name, relative to the dashboard's owner.
     */
    @Restricted(NoExternalUse.class) // template
    @NonNull
    public String nameOf(@NonNull Item item) {
        String name = Functions.getRelativeDisplayNameFrom(item, getDashboard().getOwner());
        // The relative name may be null, in which case the full display name is used.
        return name != null ? name : item.getFullDisplayName();
    }

    /**
     * The display name of the given task, relative to the dashboard's owner
     * where the task is an item or its name starts with that of its owning
     * item.
     */
    @Restricted(NoExternalUse.class) // template
    @NonNull
    public String nameOfTask(@NonNull Queue.Task task) {
        if (task instanceof Item item) {
            return nameOf(item);
        }

        String name = task.getFullDisplayName();
        if (task.getOwnerTask() instanceof Item owner) {
            String ownerName = owner.getFullDisplayName();
            // An owner shown as "top » app" and a task named "top » app » branch" give "app »
            // branch" when the owner's relative name is "app".
            if (name.startsWith(ownerName)) {
                return nameOf(owner) + name.substring(ownerName.length());
            }
        }
        return name;
    }

    /**
     * How long ago the given build started.
     */
    @Restricted(NoExternalUse.class) // template
    @NonNull
    public String startedAgo(@NonNull Run<?, ?> run) {
        return roughTimeSpan(System.currentTimeMillis() - run.getStartTimeInMillis());
    }

    /**
     * The estimated remaining time of the given executor's work, if known and
     * the executor is not likely stuck.
     */
    @Restricted(NoExternalUse.class) // template
    @CheckForNull
    public String remaining(@CheckForNull Executor executor) {
        if (executor != null && !executor.isLikelyStuck()) {
            long remaining = executor.getEstimatedRemainingTimeMillis();
            // A zero or negative estimate means unknown and gives null.
            return remaining > 0 ? roughTimeSpan(remaining) : null;
        }
        return null;
    }

    /**
     * How long the given item has been in the queue.
     */
    @Restricted(NoExternalUse.class) // template
    @NonNull
    public String waitingFor(@NonNull Queue.Item item) {
        return roughTimeSpan(System.currentTimeMillis() - item.getInQueueSince());
    }

    /**
     * A rough duration: less than a minute, whole minutes below ten, minutes
     * rounded down to five below an hour, then hours below a day, then days.
     */
    @NonNull
    static String roughTimeSpan(long duration) {
        // Negative spans are shown as less than a minute.
        long millis = Math.max(0, duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis);
        if (minutes < 1) {
            return Messages.RecentTab_LessThanAMinute();
        } else if (minutes < 10) {
            return hudson.Messages.Util_minute(minutes);
        } else if (minutes < 60) {
            // 37 minutes is shown as 35.
            return hudson.Messages.Util_minute(minutes - minutes % 5);
        }

        // Values are rounded down: 90 minutes is 1 hour, and 47 hours is 1 day.
        long hours = TimeUnit.MILLISECONDS.toHours(millis);
        if (hours < 24) {
            return hudson.Messages.Util_hour(hours);
        }

        return hudson.Messages.Util_day(TimeUnit.MILLISECONDS.toDays(millis));
    }

    /**
     * How much the current user is involved with an entry.
     */
    @Restricted(NoExternalUse.class) // template
    public enum Involvement {
        /**
         * The user started it.
         */
        STARTED,
        /**
         * The user authored a change in it.
         */
        CHANGES,
        /**
         * Not involved.
         */
        NONE;

        public boolean isInvolved() {
            return this != NONE;
        }
    }

    /**
     * An entry, with the current user's involvement in it.
     */
    @Restricted(NoExternalUse.class) // template
    public record Entry<T>(@NonNull T value, @NonNull Involvement involvement) {

        @NonNull
        public T value() {
            return value;
        }

        @NonNull
        public Involvement involvement() {
            return involvement;
        }
    }

    /**
     * All of the data behind the tab, for the template.
     */
    @Restricted(NoExternalUse.class)
    public record Model(List<Entry<Run<?, ?>>> running, int runningCount, List<Entry<Queue.Item>> queued, int queuedCount, List<Entry<Run<?, ?>>> finished, Map<Run<?, ?>, Executor> executors) {

        public boolean isEmpty() {
            return running.isEmpty() && queued.isEmpty() && finished.isEmpty();
        }

        /**
         * The executor running the given build, if any.
         */
        @CheckForNull
        public Executor executorOf(Run<?, ?> run) {
            return executors.get(run);
        }
    }

    @NonNull
    public Model getModel() {
        User user = User.current();
        // With no user, userId is null and every entry is NONE.
        String userId = user == null ? null : user.getId();
        Dashboard dashboard = getDashboard();

        Map<Run<?, ?>, Executor> running = getRunningExecutors(dashboard);
        List<Queue.Item> queued = getQueued(dashboard);
        // Running builds are sorted by start and finished ones come newest first from the index.
        // rank then moves involved entries up and caps each list at LIMIT, so up to
        // FINISHED_CANDIDATES finished builds are searched for involvement. The counts are the
        // uncapped sizes.
        return new Model(
                rank(sortedByStart(running.keySet()), run -> involvement(run, userId)),
                running.size(),
                rank(queued, item -> startedBy(item.getCauses(), userId) ? Involvement.STARTED : Involvement.NONE),
                queued.size(),
                rank(RecentRuns.get().getCompleted(FINISHED_CANDIDATES, dashboard.getItemPrefix()), run -> involvement(run, userId)),
                running);
    }

    /**
     * Whether the given section is listed in the comma-separated
     * {@code expanded} request parameter.
     */
    @Restricted(NoExternalUse.class) // template
    public boolean isExpanded(@NonNull String section) {
        StaplerRequest2 request = Stapler.getCurrentRequest2();
        String expanded = request == null ? null : request.getParameter("expanded");
        // Names match exactly, without trimming, so "a, b" does not expand "b".
        return expanded != null && Arrays.asList(expanded.split(",")).contains(section);
    }

    /**
     * The entries of the given section, only the first few unless expanded.
     */
    @Restricted(NoExternalUse.class) // template
    @NonNull
    public <T> List<T> shown(@NonNull String section, @NonNull List<T> entries) {
        // The collapsed result is a view of the given list.
        return !isExpanded(section) && entries.size() > COLLAPSED_QUEUE_SIZE ? entries.subList(0, COLLAPSED_QUEUE_SIZE) : entries;
    }

    private static boolean canSee(Item item) {
        return Dashboard.visible(item.getFullName(), Item.class) != null;
    }

    private static List<Queue.Item> getQueued(Dashboard dashboard) {
        List<Queue.Item> result = new ArrayList<>();
        for (Queue.Item item : Jenkins.get().getQueue().getItems()) {
            if (item.task.getOwnerTask() instanceof Item owner
                    ? dashboard.contains(owner) && canSee(owner)
                    : dashboard.isRoot()) { // tasks not owned by an item are only shown at the root
                result.add(item);
            }
        }
        return result;
    }

    private static List<Run<?, ?>> sortedByStart(Collection<Run<?, ?>> runs) {
        List<Run<?, ?>> result = new ArrayList<>(runs);
        // Latest start first.
        result.sort(Comparator.<Run<?, ?>>comparingLong(Run::getStartTimeInMillis).reversed());
        return result;
    }

    /**
     * The running builds of the visible items on the dashboard, and their
     * executors.
     *
     * An executor's executable may be nested in a build, in which case the
     * build is found by following its parents. An executor running the build
     * itself takes precedence over one running something nested in it.
     */
    private static Map<Run<?, ?>, Executor> getRunningExecutors(Dashboard dashboard) {
        Map<Run<?, ?>, Executor> runs = new HashMap<>();
        for (Computer computer : Jenkins.get().getComputers()) {
            for (Executor executor : computer.getAllExecutors()) {
                Queue.Executable executable = executor.getCurrentExecutable();
                Run<?, ?> run = owningRun(executable);
                // An executor running the build itself overwrites one found through a nested
                // executable. Otherwise the first executor found is kept.
                if (run != null && run.isBuilding() && (executable == run || !runs.containsKey(run))
                        && dashboard.contains(run.getParent()) && canSee(run.getParent())) {
                    runs.put(run, executor);
                }
            }
        }
        return runs;
    }

    /**
     * The build the given executable is or is nested in, following at most ten
     * parents.
     */
    @CheckForNull
    private static Run<?, ?> owningRun(@CheckForNull Queue.Executable executable) {
        Queue.Executable current = executable;
        // At most ten steps up. A deeper or cyclic chain yields null.
        for (int depth = 0; current != null && depth < 10; depth++) {
            if (current instanceof Run<?, ?> run) {
                return run;
            }
            try {
                current = current.getParentExecutable();
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Orders entries by involvement, stable otherwise, and caps them.
     */
    private static <T> List<Entry<T>> rank(List<T> values, Function<T, Involvement> involvement) {
        List<Entry<T>> entries = new ArrayList<>(values.size());
        for (T value : values) {
            entries.add(new Entry<>(value, involvement.apply(value)));
        }
        // The sort is stable and false sorts first, so involved entries come first and keep their
        // relative order.
        entries.sort(Comparator.comparing(entry -> !entry.involvement().isInvolved()));
        // The capped list is copied so it holds no view of the larger one.
        return entries.size() > LIMIT ? new ArrayList<>(entries.subList(0, LIMIT)) : entries;
    }

    /**
     * How much the given user is involved with a build: having started it, or
     * having authored one of its changes.
     */
    @NonNull
    static Involvement involvement(@NonNull Run<?, ?> run, @CheckForNull String userId) {
        if (userId == null) { // anonymous
            return Involvement.NONE;
        } else if (startedBy(run.getCauses(), userId)) {
            return Involvement.STARTED;
        } else if (run instanceof RunWithSCM<?, ?> withScm) {
            try {
                // Once the culprits of a finished build are known, the change
                // sets need not be read unless the user is among them.
                if (!run.isBuilding() && !withScm.shouldCalculateCulprits() && !containsUser(withScm.getCulpritIds(), userId)) {
                    return Involvement.NONE;
                }
                for (ChangeLogSet<? extends ChangeLogSet.Entry> changeSet : withScm.getChangeSets()) {
                    for (ChangeLogSet.Entry entry : changeSet) {
                        if (sameUser(entry.getAuthor().getId(), userId)) {
                            return Involvement.CHANGES;
                        }
                    }
                }
            } catch (RuntimeException e) {
                return Involvement.NONE;
            }
        }
        return Involvement.NONE;
    }

    private static boolean startedBy(List<Cause> causes, @CheckForNull String userId) {
        return userId != null && causes.stream().anyMatch(cause -> cause instanceof Cause.UserIdCause userIdCause && sameUser(userIdCause.getUserId(), userId));
    }

    private static boolean sameUser(@CheckForNull String a, @NonNull String b) {
        // Ids are compared using the configured id strategy rather than plain string equality.
        return a != null && User.idStrategy().equals(a, b);
    }

    private static boolean containsUser(@CheckForNull Collection<String> ids, @NonNull String userId) {
        return ids != null && ids.stream().anyMatch(id -> sameUser(id, userId));
    }

    /**
     * Whether the given {@code If-None-Match} header value matches the given
     * entity tag, using weak comparison, or is {@code *}.
     */
    static boolean matchesAny(@CheckForNull String ifNoneMatch, @NonNull String etag) {
        if (ifNoneMatch == null) {
            return false;
        }
        // Weak comparison ignores "W/" on both sides, so W/"x" matches "x".
        String tag = etag.startsWith("W/") ? etag.substring(2) : etag;
        for (String candidate : ifNoneMatch.split(",")) {
            String c = candidate.trim();
            if (c.equals("*")) {
                return true;
            }
            if (c.startsWith("W/")) {
                c = c.substring(2);
            }
            if (c.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Renders the rows of the tab, with an entity tag computed from the body,
     * answering 304 if the client already has it.
     */
    @GET
    public void doRows(StaplerRequest2 req, StaplerResponse2 rsp) throws IOException, ServletException {
        BufferedResponse buffered = new BufferedResponse(rsp);
        // The view is rendered into memory first, so that the digest of the whole body is known
        // before anything is sent.
        req.getView(this, "rows.jelly").forward(req, new ResponseImpl(Stapler.getCurrent(), buffered));
        byte[] body = buffered.toByteArray();
        // The same body always gives the same tag.
        String etag = '"' + Util.getDigestOf(new ByteArrayInputStream(body)) + '"';
        // The tag is also sent with a 304 response.
        rsp.setHeader("ETag", etag);
        if (matchesAny(req.getHeader("If-None-Match"), etag)) {
            rsp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            return;
        }
        rsp.setContentType("text/html;charset=UTF-8");
        rsp.setContentLength(body.length);
        rsp.getOutputStream().write(body);
    }

    /**
     * Captures the body written to the response in memory, delegating
     * everything else to the wrapped response.
     */
    private static final class BufferedResponse extends HttpServletResponseWrapper {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private PrintWriter writer;

        BufferedResponse(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() {
            // A new stream is made on each call, and all of them write into the same buffer.
            return new ServletOutputStream() {
                @Override
                public void write(int b) {
                    bytes.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    bytes.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener writeListener) {
                    // Writes are never asynchronous here, so no listener is supported.
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public PrintWriter getWriter() {
            if (writer == null) {
                // Encodes UTF-8 to match the content type set in doRows.
                writer = new PrintWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8));
            }
            return writer;
        }

        byte[] toByteArray() {
            if (writer != null) {
                // Without this flush, characters still buffered in the writer would be missing
                // from the body.
                writer.flush();
            }
            return bytes.toByteArray();
        }
    }
}
