// Stand-in for the web framework: a servlet that hands each GET to the do-method named by the last path
// segment, on the object that the rest of the path resolves to.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.function.Function;

public class Stapler extends HttpServlet {
    private static final ThreadLocal<StaplerRequest2> CURRENT = new ThreadLocal<>();
    /** From the path up to its last '/' to the object, or {@code null}. */
    private final transient Function<String, Object> resolver;

    public Stapler(Function<String, Object> resolver) {
        this.resolver = resolver;
    }

    public static Stapler getCurrent() {
        StaplerRequest2 request = CURRENT.get();
        return request == null ? null : request.stapler;
    }

    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT.get();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        int slash = path.lastIndexOf('/');
        String segment = path.substring(slash + 1);
        Object it = segment.isEmpty() ? null : resolver.apply(path.substring(0, slash + 1));
        Method method;
        try {
            // Only a public doX(StaplerRequest2, StaplerResponse2) is found, and verb annotations
            // such as GET are not checked; the real framework binds many parameter shapes and
            // refuses methods whose verb annotation does not match.
            method = it == null ? null : it.getClass().getMethod("do" + Character.toUpperCase(segment.charAt(0)) + segment.substring(1),
                    StaplerRequest2.class, StaplerResponse2.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        if (method == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        StaplerRequest2 req = new StaplerRequest2(this, request);
        CURRENT.set(req);
        try {
            method.invoke(it, req, new StaplerResponse2(response));
        } catch (IllegalAccessException e) {
            throw new ServletException(e);
        } catch (InvocationTargetException e) {
            throw new ServletException(e.getCause());
        } finally {
            CURRENT.remove();
        }
    }
}
