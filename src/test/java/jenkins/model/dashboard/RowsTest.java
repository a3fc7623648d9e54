/*
 * Serves the Recent tab over HTTP with Main.serve on a free loopback port and checks the rows
 * fragment. The checks cover its text, its entity tag, the 304 answer to a matching If-None-Match,
 * and the query that expands collapsed sections. matchesAny is also tested on its own for weak
 * comparison, tag lists and the wildcard.
 */
package jenkins.model.dashboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import hudson.Main;
import hudson.model.FreeStyleProject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

class RowsTest extends HostTest {

    static HttpResponse<String> get(Server server, String path, String ifNoneMatch) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(server.getURI().resolve(URI.create(path)))
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString("alice:".getBytes(StandardCharsets.UTF_8)));
        if (ifNoneMatch != null) {
            request.header("If-None-Match", ifNoneMatch);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void rowsAreServedWithAnEntityTagAndCollapsedSections() throws Exception {
        RecentRuns.get().reset(false);
        // Three hours back, so the texts read "3 hours ago" however many milliseconds the test
        // takes.
        long hoursAgo = System.currentTimeMillis() - 3 * 3_600_000;
        // Four finished root jobs overflow the collapsed finished section: a is shown, d is not.
        for (String name : new String[] {"a", "b", "c", "d"}) {
            finished(job(jenkins, name), hoursAgo);
        }
        FreeStyleProject mine = job(folder(jenkins, "f"), "mine");
        // alice started mine, so its running row ends in "(yours)".
        jenkins.getComputers().get(0).start(build(mine, hoursAgo, "alice"), hoursAgo);
        jenkins.getQueue().schedule(mine, hoursAgo, List.of());
        Server server = Main.serve(0);
        try {
            HttpResponse<String> rows = get(server, "/rows", null);
            assertEquals(200, rows.statusCode());
            String body = rows.body();
            assertTrue(body.contains("f \u00bb mine #1, started 3 hours ago (yours)"), body);
            assertTrue(body.contains("f \u00bb mine, waiting for 3 hours"), body);
            assertTrue(body.contains("a #1, started 3 hours ago") && !body.contains("d #1") && body.contains("Show all finished"), body);
            String etag = rows.headers().firstValue("ETag").orElseThrow();
            // Nothing changed between the two requests, so the same tag must come back with 304
            // and an empty body.
            HttpResponse<String> again = get(server, "/rows", etag);
            assertEquals(304, again.statusCode());
            assertEquals("", again.body());
            assertEquals(etag, again.headers().firstValue("ETag").orElseThrow());
            // A tag that does not match forces a full body; expanding running and finished lifts
            // the cap, so d appears and the "Show all finished" link goes.
            body = get(server, "/rows?expanded=running,finished", "\"other\"").body();
            assertTrue(body.contains("d #1") && !body.contains("Show all finished"), body);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the port bound.
            server.stop();
        }
    }

    @Test
    void ifNoneMatchComparesWeaklyAndTakesListsAndAnyTag() {
        // The W/ prefix marks a weak tag and is ignored on either side; a comma-separated list
        // matches if any entry does, * matches any tag, and a missing header matches nothing.
        assertTrue(RecentTab.matchesAny("W/\"x\"", "\"x\""));
        assertTrue(RecentTab.matchesAny("\"x\"", "W/\"x\""));
        assertTrue(RecentTab.matchesAny("\"y\", \"x\"", "\"x\""));
        assertTrue(RecentTab.matchesAny("*", "\"x\""));
        assertFalse(RecentTab.matchesAny("\"y\"", "\"x\""));
        assertFalse(RecentTab.matchesAny(null, "\"x\""));
    }
}
