// Stand-in for the host's reasons a build or queue item exists.
package hudson.model;

/**
 * Lacks the host's abstract getShortDescription.
 */
public abstract class Cause {

    public static class UserIdCause extends Cause {
        private final String userId;

        public UserIdCause(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
