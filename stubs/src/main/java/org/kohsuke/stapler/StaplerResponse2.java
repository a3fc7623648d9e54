// Stand-in for the web framework's response.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

/**
 * A class, not Stapler's interface.
 */
public class StaplerResponse2 extends HttpServletResponseWrapper {

    public StaplerResponse2(HttpServletResponse response) {
        super(response);
    }
}
