// Stand-in for the host's users: the current one comes from the current authentication.
package hudson.model;

import hudson.security.ACL;

import jenkins.model.IdStrategy;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class User {
    private static final IdStrategy ID_STRATEGY = new IdStrategy();
    private final String id;

    public User(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** {@code null} when anonymous. */
    public static User current() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return authentication == null || authentication == ACL.SYSTEM2 ? null : new User(authentication.getName());
    }

    public static IdStrategy idStrategy() {
        return ID_STRATEGY;
    }
}
