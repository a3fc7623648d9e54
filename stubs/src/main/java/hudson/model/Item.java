// Stand-in for the host's items: folders and jobs.
package hudson.model;

import hudson.security.Permission;

public interface Item {
    Permission READ = new Permission("Read");

    String getFullName();

    String getFullDisplayName();

    boolean hasPermission(Permission permission);
}
