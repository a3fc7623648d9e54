// Stand-in for the host's access control: who the current thread acts as.
package hudson.security;

import java.util.List;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

public final class ACL {
    /** Reads everything. */
    public static final Authentication SYSTEM2 = new UsernamePasswordAuthenticationToken("SYSTEM", null, List.of());

    private ACL() {
    }

    /** Acts as the given authentication, {@code null} for anonymous, until the context is closed. */
    public static ACLContext as2(Authentication authentication) {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
        return new ACLContext(previous);
    }
}
