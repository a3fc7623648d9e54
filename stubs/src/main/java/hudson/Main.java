// Stand-in for the host's start: loads a state file, serves the dashboards' Recent tab over HTTP on
// loopback, and applies host events read from standard input, one a line. The README lists the words.
package hudson;

import hudson.model.AbstractItem;
import hudson.model.Action;
import hudson.model.Cause;
import hudson.model.Folder;
import hudson.model.FreeStyleBuild;
import hudson.model.FreeStyleProject;
import hudson.model.Item;
import hudson.model.ItemGroup;
import hudson.model.Queue;
import hudson.security.ACL;
import hudson.security.ACLContext;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jenkins.model.Jenkins;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.kohsuke.stapler.Stapler;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public final class Main {

    private Main() {
    }

    /** Arguments: the state file and the port. */
    public static void main(String[] args) throws Exception {
        Jenkins jenkins = new Jenkins();
        try (ACLContext ignored = ACL.as2(ACL.SYSTEM2)) {
            Files.readAllLines(Path.of(args[0])).forEach(line -> apply(line, false));
            Server server = serve(Integer.parseInt(args[1]));
            System.err.println("Serving http://localhost:" + server.getURI().getPort() + "/rows");
            new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)).lines()
                    .takeWhile(line -> !line.strip().equals("stop")).forEach(line -> apply(line, true));
            jenkins.cleanUp();
            server.stop();
        }
    }

    /** Serves the dashboards on loopback; port 0 takes a free one. */
    public static Server serve(int port) throws Exception {
        Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        ServletContextHandler context = new ServletContextHandler();
        // Stand-in for sign-in: the user name of HTTP Basic authentication, unchecked; anonymous without it.
        Filter signIn = (request, response, chain) -> {
            String header = ((HttpServletRequest) request).getHeader("Authorization");
            String user = header == null || !header.startsWith("Basic ") ? null
                    : new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2)[0];
            try (ACLContext ignored = ACL.as2(user == null ? null : new UsernamePasswordAuthenticationToken(user, null))) {
                chain.doFilter(request, response);
            }
        };
        context.addFilter(new FilterHolder(signIn), "/*", EnumSet.of(DispatcherType.REQUEST));
        // This Stapler takes a function from path to object; the library's Stapler servlet has no
        // such constructor and binds URLs to an application root through its getters and URL
        // names.
        context.addServlet(new ServletHolder(new Stapler(Main::dashboardTab)), "/*");
        server.setHandler(context);
        server.start();
        return server;
    }

    /** "/" or "/job/A/job/B/": the tab that the dashboard of that group serves at its own URL. */
    private static Object dashboardTab(String path) {
        ItemGroup<?> group = Jenkins.get();
        String[] parts = path.split("/");
        try {
            for (int i = 1; i < parts.length; i += 2) {
                if (!parts[i].equals("job") || i + 1 == parts.length || !(group.getItem(parts[i + 1]) instanceof ItemGroup<?> folder)) {
                    return null;
                }
                group = folder;
            }
            // The plug-in's class, loaded by name as the host loads plug-ins.
            Object dashboard = Class.forName("jenkins.model.dashboard.Dashboard").getConstructor(ItemGroup.class).newInstance(group);
            for (Object tab : (List<?>) dashboard.getClass().getMethod("getTabs").invoke(dashboard)) {
                if (((Action) tab).getUrlName() == null) {
                    return tab;
                }
            }
            return null;
        } catch (AccessDeniedException e) {
            return null;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Applies one line; a live one fires the host's events. A malformed line is reported and skipped. */
    static void apply(String line, boolean live) {
        String[] words = line.strip().split("\\s+");
        if (words[0].isEmpty() || words[0].startsWith("#")) {
            return;
        }
        try {
            Map<String, String> o = new HashMap<>();
            for (int i = 1; i < words.length; i++) {
                String[] pair = found(words[i].contains("=") ? words[i].split("=", 2) : null, "key=value in " + words[i]);
                o.put(pair[0], pair[1]);
            }
            long now = System.currentTimeMillis();
            long start = now - minutes(o.getOrDefault("ago", "0"));
            switch (words[0]) {
                case "folder" -> new Folder(parent(need(o, "name")), last(o.get("name")), readers(o));
                case "job" -> new FreeStyleProject(parent(need(o, "name")), last(o.get("name")), readers(o));
                case "build" -> {
                    FreeStyleBuild run = newBuild(o, start);
                    long duration = minutes(o.getOrDefault("duration", "1"));
                    if (live) {
                        run.finish(duration);
                    } else {
                        run.load(duration);
                    }
                }
                case "start" -> {
                    FreeStyleBuild run = newBuild(o, start);
                    Queue.Executable nested = new Queue.Executable() {
                        @Override
                        public Queue.Executable getParentExecutable() {
                            return run;
                        }
                    };
                    Jenkins.get().getComputers().get(0).start("yes".equals(o.get("nested")) ? nested : run, start);
                }
                case "finish" -> {
                    FreeStyleBuild run = found(item(need(o, "job"), FreeStyleProject.class).getLastBuild(), "build");
                    found(run.isBuilding() ? run : null, "running build").finish(now - run.getStartTimeInMillis());
                }
                case "queue" -> Jenkins.get().getQueue().schedule(
                        o.containsKey("job") ? item(o.get("job"), FreeStyleProject.class) : need(o, "name")::toString, start, causes(o));
                case "drop" -> found(item(need(o, "job"), FreeStyleProject.class).getBuildByNumber(Integer.parseInt(need(o, "number"))), "build").delete();
                case "move" -> item(need(o, "item"), AbstractItem.class).move(parent(need(o, "to")), last(o.get("to")));
                case "delete" -> item(need(o, "item"), AbstractItem.class).delete();
                default -> throw new IllegalArgumentException("unknown command");
            }
        } catch (RuntimeException e) {
            System.err.println("Skipped '" + line.strip() + "': " + e.getMessage());
        }
    }

    private static FreeStyleBuild newBuild(Map<String, String> o, long start) {
        List<String> authors = o.containsKey("authors") ? List.of(o.get("authors").split(",")) : List.of();
        return new FreeStyleBuild(item(need(o, "job"), FreeStyleProject.class), start, causes(o), authors);
    }

    private static List<Cause> causes(Map<String, String> o) {
        return o.containsKey("user") ? List.of(new Cause.UserIdCause(o.get("user"))) : List.of();
    }

    private static <T extends Item> T item(String fullName, Class<T> type) {
        return found(Jenkins.get().getItemByFullName(fullName, type), type.getSimpleName() + " " + fullName);
    }

    /** The folder that holds the named item, or the root. */
    private static ItemGroup<Item> parent(String fullName) {
        int slash = fullName.lastIndexOf('/');
        return slash < 0 ? Jenkins.get() : item(fullName.substring(0, slash), Folder.class);
    }

    private static String last(String fullName) {
        return fullName.substring(fullName.lastIndexOf('/') + 1);
    }

    private static Set<String> readers(Map<String, String> o) {
        return o.containsKey("readers") ? Set.of(o.get("readers").split(",")) : null;
    }

    private static String need(Map<String, String> o, String key) {
        return found(o.get(key), key + "=");
    }

    private static <T> T found(T value, String what) {
        if (value == null) {
            throw new IllegalArgumentException("no " + what);
        }
        return value;
    }

    private static long minutes(String value) {
        return Long.parseLong(value) * 60_000;
    }
}
