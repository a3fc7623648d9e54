// Stand-in for the web framework's response, as made for a given servlet response.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletResponse;

public class ResponseImpl extends StaplerResponse2 {

    public ResponseImpl(Stapler stapler, HttpServletResponse response) {
        // Ignores the stapler, which the library keeps.
        super(response);
    }
}
