// Stand-in for the web framework's request: it finds and renders Jelly views.
package org.kohsuke.stapler;

import jakarta.servlet.RequestDispatcher;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.jelly.JellyContext;
import org.apache.commons.jelly.JellyException;
import org.apache.commons.jelly.XMLOutput;

public class StaplerRequest2 extends HttpServletRequestWrapper {
    final Stapler stapler;

    StaplerRequest2(Stapler stapler, HttpServletRequest request) {
        super(request);
        this.stapler = stapler;
    }

    /** Renders the view of that name beside {@code it}'s class or a superclass, {@code null} where none is found. */
    public RequestDispatcher getView(Object it, String name) {
        URL found = null;
        for (Class<?> c = it.getClass(); found == null && c != null; c = c.getSuperclass()) {
            found = c.getResource(c.getSimpleName() + "/" + name);
        }
        if (found == null) {
            return null;
        }
        URL view = found;
        return new RequestDispatcher() {
            @Override
            public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                JellyContext context = new JellyContext();
                // Only it is bound; the real framework also binds request, response and app for
                // the view.
                context.setVariable("it", it);
                XMLOutput output = XMLOutput.createXMLOutput(response.getWriter(), true);
                try {
                    context.runScript(view, output);
                } catch (JellyException e) {
                    throw new ServletException(e);
                }
                output.flush();
            }

            @Override
            public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
                forward(request, response);
            }
        };
    }
}
