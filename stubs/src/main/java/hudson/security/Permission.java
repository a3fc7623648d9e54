// Stand-in for the host's permissions; only reading items is checked here.
package hudson.security;

public final class Permission {
    public final String name;

    public Permission(String name) {
        this.name = name;
    }
}
