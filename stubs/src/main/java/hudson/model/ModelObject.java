// Stand-in for the host's type of objects shown with a name.
package hudson.model;

public interface ModelObject {
    String getDisplayName();
}
